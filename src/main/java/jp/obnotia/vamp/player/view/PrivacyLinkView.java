/*
 * Builds a white, underlined text link with equal padding on every side, sized to wrap its content
 * inside a FrameLayout, and passes each tap to whichever Listener was set last.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The underlined link to the privacy policy.
 */
public class PrivacyLinkView extends TextView {
    public interface Listener {
        void onClick();
    }

    private Listener listener;

    public PrivacyLinkView(Context context, String text, float density) {
        super(context);
        setText(text);
        setTextColor(Color.WHITE);
        // ORing the flag adds the underline and keeps the paint flags already set.
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        int padding = (int) (4 * density);
        setPadding(padding, padding, padding, padding);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The listener is read at tap time, so setListener may come after construction; with none
        // set, a tap does nothing.
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
