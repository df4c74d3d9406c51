/*
 * Draws a fixed-size round label: white text centered on a translucent black oval, with the text
 * replaced through setLabel. Taps reach the Listener only when the button is built as cancelable.
 * Otherwise no click handler is installed and setListener has no effect.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The round countdown of the seconds left; where the player is cancelable, a tap on it asks to
 * cancel.
 */
public class SoundButton extends TextView {
    /**
     * This is the diameter in dp. At density 2.0 the view is 60 px square.
     */
    static final int SIZE_DP = 30;

    public interface Listener {
        void onClick();
    }

    private Listener listener;

    public SoundButton(Context context, float density, boolean cancelable) {
        super(context);
        int size = (int) (SIZE_DP * density);
        setLayoutParams(new FrameLayout.LayoutParams(size, size));
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        // Alpha 160 of 255 leaves the black about 63% opaque.
        background.setColor(Color.argb(160, 0, 0, 0));
        setBackground(background);
        if (cancelable) {
            setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick();
                }
            });
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setLabel(String label) {
        setText(label);
    }
}
