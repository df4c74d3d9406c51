package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import jp.obnotia.vamp.config.Logger;

/**
 * The controls over the video. A subclass lays them out in buildLayout, which runs from the
 * constructor; taps are sent to the listener by the tag of the tapped view.
 */
public abstract class OverlayView extends FrameLayout {
    public interface OverlayListener {
        void onClickEvent(String type);

        /** The sound-on icon was tapped: mute. */
        void onMuted();

        /** The sound-off icon was tapped: sound again. */
        void onUnmuted();
    }

    protected SoundButton soundButton;
    protected PrivacyLinkView privacyLink;
    protected ImageView soundOnImage;
    protected ImageView soundOffImage;
    private OverlayListener listener;

    protected OverlayView(Context context, boolean cancelable) {
        super(context);
        // This runs before subclass field initializers; fields with initializers that buildLayout
        // sets are overwritten afterwards. buildLayout must set soundOnImage and soundOffImage, or
        // the next lines throw.
        buildLayout(context, cancelable);
        soundOnImage.setOnClickListener(v -> {
            if (listener != null) {
                listener.onMuted();
            }
        });
        soundOffImage.setOnClickListener(v -> {
            if (listener != null) {
                listener.onUnmuted();
            }
        });
    }

    /**
     * No listener is set yet while this runs, so taps cannot be reported.
     */
    protected abstract void buildLayout(Context context, boolean cancelable);

    public abstract void setSkipText(String text);

    public abstract void showEndCard(boolean animatable);

    public abstract void showVideo();

    public void setListener(OverlayListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing before setListener or after destroy.
     */
    protected void sendEvent(String name) {
        if (listener != null) {
            listener.onClickEvent(name);
        }
    }

    /**
     * Tags the view with the event it sends when tapped; the tag is read at the tap, so a view can
     * be retagged. clickSound plays the system click on a tap.
     */
    protected void setViewTag(View view, String tag, boolean clickSound) {
        view.setTag(tag);
        view.setSoundEffectsEnabled(clickSound);
        // The tag must be a String; any other tag set later throws ClassCastException at the tap.
        view.setOnClickListener(v -> sendEvent((String) v.getTag()));
    }

    /**
     * A text button added to parent at gravity, with margins in pixels and a minimum width in dp.
     */
    protected TextView createTextButton(int gravity, String text, FrameLayout parent, int marginEnd, int marginBottom,
                                        int minWidthDp) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.DKGRAY);
        button.setGravity(android.view.Gravity.CENTER);
        // Only the minimum width is converted from dp. The margins are used as pixels; for
        // example, 80 dp at density 2 gives 160 px.
        button.setMinWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minWidthDp,
                getResources().getDisplayMetrics()));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
        params.setMarginEnd(marginEnd);
        params.bottomMargin = marginBottom;
        parent.addView(button, params);
        return button;
    }

    /**
     * Shows an image of the app's assets; a missing one leaves the view empty.
     */
    protected void loadImage(ImageView view, String fileName) {
        try (InputStream in = getContext().getAssets().open(fileName)) {
            // decodeStream returns null for data it cannot decode, which also leaves the view
            // empty.
            view.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            Logger.warn("No image " + fileName);
        }
    }

    public void showMutedIcon() {
        // INVISIBLE keeps both icons' space, so switching needs no new layout.
        soundOffImage.setVisibility(VISIBLE);
        soundOnImage.setVisibility(INVISIBLE);
    }

    public void showUnmutedIcon() {
        soundOnImage.setVisibility(VISIBLE);
        soundOffImage.setVisibility(INVISIBLE);
    }

    public void destroy() {
        // Cleared first so nothing reaches the listener while the views are removed.
        listener = null;
        removeAllViews();
    }
}
