/*
 * Builds a fixed-height, pill-shaped "Close" label with white text on translucent black, sized by
 * the density passed in.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A rounded dark button with the word "Close".
 */
public class CloseButton extends TextView {
    static final int SIZE_DP = 30;

    public CloseButton(Context context, float density) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (SIZE_DP * density)));
        setGravity(Gravity.CENTER);
        setPadding((int) (8 * density), 0, (int) (8 * density), 0);
        setTextColor(Color.WHITE);
        setText("Close");
        GradientDrawable background = new GradientDrawable();
        // A radius of half the height rounds both ends fully: at density 2 the button is 60 px
        // tall with a 30 px radius.
        background.setCornerRadius(SIZE_DP * density / 2);
        background.setColor(Color.argb(160, 0, 0, 0));
        setBackground(background);
    }
}
