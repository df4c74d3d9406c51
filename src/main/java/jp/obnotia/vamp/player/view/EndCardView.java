/*
 * Builds and drives the overlay drawn over a video ad and its end card. A vertical stack holds a
 * top button row, a weighted clickable area and a footer. loadEndCard reads the end-card URL
 * parameters, may create a hidden web view for the card, and builds an install button whose text
 * comes from the ad content or from the URL parameters. showVideo and showEndCard then switch the
 * same views between the playback state and the end-card state, retagging the clickable area and
 * showing or hiding the close, sound, skip and install controls.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import jp.obnotia.vamp.JsonParser;
import jp.obnotia.vamp.config.Logger;
import jp.obnotia.vamp.common.text.StringChecker;
import jp.obnotia.vamp.layout.LayoutConfig;
import jp.obnotia.vamp.player.model.AdButton;
import jp.obnotia.vamp.player.model.AdContent;
import jp.obnotia.vamp.player.util.AdParams;
import jp.obnotia.vamp.player.core.ViewUtils;

public final class EndCardView extends OverlayView {
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that builds the
     * view; showEndCard uses it to defer the install event.
     */
    private Handler handler = new Handler();
    private FrameLayout buttonContainer;
    private FrameLayout clickableArea;
    private FrameLayout footerContainer;
    private FrameLayout soundContainer;
    private CloseButton closeButton;
    private TextView skipButton;
    private TextView installButton;
    /**
     * Picks which label the install button shows (autoText when true, waitText when false) and its
     * colour scheme; loadEndCard sets it and toggleText flips it.
     */
    private boolean installMode;
    private String autoText;
    private String waitText;
    private EndCardWebView endCardWeb;

    public EndCardView(Context context, boolean cancelable) {
        super(context, cancelable);
    }

    /**
     * Clears any old background, then gives the button a rounded rectangle. The corner radius
     * scales with the shorter screen side divided by 480: a 1080x1920 screen gives 1080/480 = 2.25
     * and a 16.875px radius. Screens whose shorter side is 200px or less keep a factor of 1.0.
     */
    private void styleButton(TextView textView, boolean isEndcard) {
        ViewUtils.setBackground(textView, null);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = 1.0f;
        int size = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (size > 200) {
            density = size / 480f;
        }

        GradientDrawable buttonBackground = new GradientDrawable();
        // The end-card style is a pale fill with a 3px white stroke and black text; the other
        // style is a blue fill with white text and no stroke.
        if (isEndcard) {
            buttonBackground.setShape(GradientDrawable.RECTANGLE);
            buttonBackground.setColor(Color.rgb(194, 209, 234));
            buttonBackground.setStroke(3, Color.WHITE);
            buttonBackground.setCornerRadius(7.5f * density);
            textView.setTextColor(Color.BLACK);
        } else {
            buttonBackground.setShape(GradientDrawable.RECTANGLE);
            buttonBackground.setColor(Color.rgb(41, 98, 255));
            buttonBackground.setCornerRadius(7.5f * density);
            textView.setTextColor(Color.WHITE);
        }

        ViewUtils.setBackground(textView, buttonBackground);
    }

    @Override
    public final void destroy() {
        // Only the reference is dropped here; the web view is also destroyed before the parent's
        // own teardown runs.
        if (closeButton != null) {
            closeButton = null;
        }

        if (endCardWeb != null) {
            endCardWeb.destroy();
            endCardWeb = null;
        }

        super.destroy();
    }

    @Override
    protected final void buildLayout(Context context, boolean cancelable) {
        setMotionEventSplittingEnabled(false);
        setBackgroundColor(Color.TRANSPARENT);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // FOCUS_BLOCK_DESCENDANTS keeps child views from taking focus, and turning off
        // motion-event splitting stops touches from going to more than one child at a time.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        final float density = getResources().getDisplayMetrics().density;

        LinearLayout vLinearLayout = new LinearLayout(context);
        vLinearLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams vLinearLayoutLP = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        vLinearLayoutLP.gravity = Gravity.CENTER;
        addView(vLinearLayout, vLinearLayoutLP);

        buttonContainer = new FrameLayout(context);
        buttonContainer.setBackgroundColor(Color.TRANSPARENT);
        vLinearLayout.addView(buttonContainer,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        clickableArea = new FrameLayout(context);
        setViewTag(clickableArea, "clickable_area", true);
        clickableArea.setBackgroundColor(Color.TRANSPARENT);
        clickableArea.setVisibility(VISIBLE);
        // A height of 0 with weight 1 makes this area take all vertical space left between the
        // button row and the footer.
        LinearLayout.LayoutParams clickableLP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0);
        clickableLP.weight = 1;
        vLinearLayout.addView(clickableArea, clickableLP);

        footerContainer = new FrameLayout(context);
        footerContainer.setBackgroundColor(Color.TRANSPARENT);
        vLinearLayout.addView(footerContainer,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        // Starts invisible because it only appears in the end-card state that showEndCard sets up.
        closeButton = new CloseButton(context, density);
        setViewTag(closeButton, "close_button", false);
        closeButton.setVisibility(INVISIBLE);
        // The layout params are read straight from the view, so CloseButton must have set
        // FrameLayout params in its own constructor or this cast fails.
        FrameLayout.LayoutParams cbLP = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
        cbLP.gravity = Gravity.TOP | Gravity.END;
        buttonContainer.addView(closeButton);

        soundContainer = new FrameLayout(context);
        soundContainer.setBackgroundColor(Color.TRANSPARENT);
        soundContainer.setVisibility(INVISIBLE);
        FrameLayout.LayoutParams scLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        scLp.gravity = Gravity.TOP | Gravity.START;
        buttonContainer.addView(soundContainer, scLp);

        // Both sound icons are 30 density-independent pixels square; at density 2.0 this gives
        // 60px.
        int size = (int) (30 * density);

        // soundOffImage, soundOnImage, soundButton and privacyLink are not declared in this class,
        // so they are fields of OverlayView that are filled in here.
        soundOffImage = new ImageView(context);
        soundOffImage.setVisibility(INVISIBLE);
        soundOffImage.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
        layoutParams.gravity = Gravity.CENTER;
        soundOffImage.setLayoutParams(layoutParams);
        soundContainer.addView(soundOffImage);
        loadImage(soundOffImage, "adgp_vamp_soundoff.png");

        soundOnImage = new ImageView(context);
        soundOnImage.setVisibility(INVISIBLE);
        soundOnImage.setBackgroundColor(Color.TRANSPARENT);
        layoutParams = new FrameLayout.LayoutParams(size, size);
        layoutParams.gravity = Gravity.CENTER;
        soundOnImage.setLayoutParams(layoutParams);
        soundContainer.addView(soundOnImage);
        loadImage(soundOnImage, "adgp_vamp_soundon.png");

        // Placed at top-end, the same corner as the close button; the two states keep them apart,
        // since showVideo hides the close button and showEndCard hides the sound button.
        soundButton = new SoundButton(context, density, cancelable);
        FrameLayout.LayoutParams sbLP = (FrameLayout.LayoutParams) soundButton.getLayoutParams();
        sbLP.gravity = Gravity.TOP | Gravity.END;
        buttonContainer.addView(soundButton);

        privacyLink = new PrivacyLinkView(context, "Privacy Policy", density);
        FrameLayout.LayoutParams plLP = (FrameLayout.LayoutParams) privacyLink.getLayoutParams();
        plLP.gravity = Gravity.BOTTOM;
        footerContainer.addView(privacyLink);
    }

    @Override
    public final void setSkipText(String text) {
        if (text != null && text.length() > 0) {
            if (skipButton == null)  {
                skipButton = createTextButton(Gravity.END | Gravity.BOTTOM, text, footerContainer, 5, 5, 100);
                setViewTag(skipButton, "clickable_text", true);
            }
            skipButton.setText(text);
        } else if (skipButton != null) {
            ViewUtils.removeFromParent(skipButton);
            skipButton = null;
        }
    }

    /**
     * Parses the end-card URL into parameters and builds a web view only for the WEBVIEW ad type.
     * It then works out the install button's two labels and creates the button in the footer. Any
     * previous install button is removed first, so calling this again replaces it instead of
     * stacking a second one.
     */
    public final void loadEndCard(String endCardUrl, boolean showPlayButton, AdContent adContent) {
        installMode = showPlayButton;
        OverlayView self = this;

        final Context context = getContext();
        final HashMap<String, String> map = AdParams.parseParams(context, endCardUrl);
        AdParams.AdType adType = AdParams.getAdType(map);
        Logger.debug(map.toString());
        if (adType == AdParams.AdType.WEBVIEW) {
            endCardWeb = new EndCardWebView(getContext(), new WebEventHost.WebEventListener() {
                @Override
                public final void onClose() {
                    self.sendEvent("close_button");
                }

                @Override
                public final void onEvent(final int type) {
                    // Event codes from the web view: 0 reloads the page, 1 copies the current URL
                    // to the clipboard and shows a short toast, and 2 opens the current URL
                    // outside the view. Any other code is ignored.
                    switch (type) {
                        case 0: {
                            endCardWeb.reload();
                            break;
                        }
                        case 1: {
                            StringChecker.copyToClipboard(context, endCardWeb.getUrl());
                            Toast.makeText(context, "リンクをコピーしました。", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        case 2: {
                            if (!AdParams.openUrl(context, endCardWeb.getUrl(), false)) {
                                JsonParser.log("launch failed.");
                            }
                            break;
                        }
                    }
                }
            });

            // Kept invisible until showEndCard, so the card does not cover the video while it is
            // playing.
            endCardWeb.setVisibility(INVISIBLE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            addView(endCardWeb, layoutParams);

            String url = map.get("url");
            // A missing url parameter loads an empty string instead of passing null to loadUrl.
            if (url == null) {
                url = "";
            }

            this.endCardWeb.loadUrl(url);
        }

        if (adContent != null && adContent.getButton() != null) {
            // With ad content, both labels are taken from its button only when the click URL is
            // non-empty; otherwise they keep whatever values they already had.
            if (!TextUtils.isEmpty(adContent.getClickUrl())) {
                waitText = adContent.getButton().getWaitText();
                autoText = adContent.getButton().getAutoText();
            }
        } else {
            // Without ad content or a content button, the labels come from the button_wait and
            // button_auto URL parameters, and a missing parameter becomes an empty string.
            waitText = map.get("button_wait");
            if (waitText == null) {
                waitText = "";
            }

            autoText = map.get("button_auto");
            if (autoText == null) {
                autoText = "";
            }
        }

        if (installButton != null) {
            ViewUtils.removeFromParent(installButton);
            installButton = null;
        }

        // An empty or null wait label means no install button is created, and the skip label stays
        // as it was.
        if (waitText != null && waitText.length() > 0) {
            if (adContent == null || adContent.getButton() == null) {
                // On the parameter path, an empty auto label returns early, so no install button
                // is created and the skip label is left visible.
                if (TextUtils.isEmpty(autoText)) {
                    return;
                }

                installButton = createTextButton(Gravity.END | Gravity.BOTTOM, (installMode) ? autoText : waitText, footerContainer,
                        5, 5, 100);
            } else {
                final AdButton adButton = adContent.getButton();

                float scale;
                // Maps the content button's size code to a margin factor: 1 gives 1.5, 3 gives
                // 2.5, 4 gives 3.0, 5 gives 3.5, and any other code, including 2, gives 2.0.
                switch (adButton.getSize()) {
                    case 1: {
                        scale = 1.5f;
                        break;
                    }
                    case 3: {
                        scale = 2.5f;
                        break;
                    }
                    case 4: {
                        scale = 3.0f;
                        break;
                    }
                    case 5: {
                        scale = 3.5f;
                        break;
                    }
                    default: {
                        scale = 2.0f;
                        break;
                    }
                }

                // Scale relative to a screen whose longer side is 1920px
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                float densityScale = 1.0f;
                if (metrics != null) {
                    int width = (metrics.heightPixels > metrics.widthPixels) ?
                            metrics.heightPixels : metrics.widthPixels;
                    densityScale = width / 1920f;
                }

                // Worked example: size code 3 on a 1080x1920 screen gives 2.5 * 1.0 * 6 + 5 = 20px
                // of end margin, and the default factor on a 720x1280 screen gives 2.0 * 0.667 * 6
                // + 5 = 13px.
                int marginR = (int) (scale * densityScale * 6 + 5);
                installButton = createTextButton(Gravity.END | Gravity.BOTTOM, (installMode) ? autoText : waitText,
                        footerContainer, marginR, 5, 120);
                // Only the content-button path gets the custom rounded background; the parameter
                // path keeps whatever createTextButton produced.
                styleButton(installButton, installMode);

                // The button is still created and tagged when hidden, so hasView checks and
                // toggleText can still reach it.
                if (!adButton.isVisible()) {
                    installButton.setVisibility(INVISIBLE);
                }
            }

            setViewTag(installButton, "install_button", true);

            // The install button takes the skip label's place in the same footer corner, so the
            // skip label is hidden.
            if (skipButton != null) {
                skipButton.setVisibility(INVISIBLE);
            }

        }
    }

    @Override
    public final void showEndCard(boolean animatable) {
        soundButton.setVisibility(INVISIBLE);
        soundContainer.setVisibility(INVISIBLE);
        privacyLink.setVisibility(VISIBLE);
        closeButton.setVisibility(VISIBLE);

        if (!animatable) {
            if (clickableArea != null) {
                clickableArea.setVisibility(INVISIBLE);
            }

            if (skipButton != null) {
                skipButton.setVisibility(INVISIBLE);
            }
        } else {
            if (installButton != null) {
                // Retagging makes a tap anywhere in the central area report as an install-button
                // tap; showVideo restores the clickable_area tag.
                clickableArea.setTag("install_button");
            } else if (skipButton != null) {
                skipButton.setVisibility(VISIBLE);
            }
        }

        if (endCardWeb != null) {
            endCardWeb.setVisibility(VISIBLE);
            sendEvent("show_endcard");
        }

        if (installButton != null) {
            installButton.setVisibility(VISIBLE);
            if (installMode) {
                final EndCardView self = this;
                // In install mode the install event is posted, not sent at once, so it fires after
                // showEndCard returns and the views above have been made visible.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        self.sendEvent("install_button");
                    }
                });
            }
        }
    }

    /**
     * Reports whether the view for a LayoutConfig view type has been created; types not listed
     * here, including the install and skip buttons, always return false.
     */
    public final boolean hasView(int type) {
        switch (type) {
            case LayoutConfig.ViewType.CLOSE_BUTTON:
                return closeButton != null;
            case LayoutConfig.ViewType.SOUND_BUTTON:
                return this.soundButton != null;
            case LayoutConfig.ViewType.BUTTON_CONTAINER:
                return buttonContainer != null;
            case LayoutConfig.ViewType.FOOTER_CONTAINER:
                return footerContainer != null;
            case LayoutConfig.ViewType.PRIVACY_LINK:
                return this.privacyLink != null;
            case LayoutConfig.ViewType.SOUND_CONTAINER:
                return soundContainer != null;
            default:
                return false;
        }
    }

    /**
     * Returns the same views that hasView checks, or null for any other type, so callers can lay
     * them out from a layout config.
     */
    public final View getView(int type) {
        switch (type) {
            case LayoutConfig.ViewType.CLOSE_BUTTON:
                return closeButton;
            case LayoutConfig.ViewType.SOUND_BUTTON:
                return this.soundButton;
            case LayoutConfig.ViewType.BUTTON_CONTAINER:
                return buttonContainer;
            case LayoutConfig.ViewType.FOOTER_CONTAINER:
                return footerContainer;
            case LayoutConfig.ViewType.PRIVACY_LINK:
                return this.privacyLink;
            case LayoutConfig.ViewType.SOUND_CONTAINER:
                return soundContainer;
            default:
                return null;
        }
    }

    @Override
    public final void showVideo() {
        soundButton.setVisibility(VISIBLE);
        soundContainer.setVisibility(VISIBLE);
        privacyLink.setVisibility(VISIBLE);
        closeButton.setVisibility(INVISIBLE);

        if (installButton != null) {
            // Restores the tag that showEndCard may have changed to install_button, so taps on the
            // area report as plain clickable-area taps during playback.
            clickableArea.setTag("clickable_area");
        }

        if (skipButton != null) {
            skipButton.setVisibility(INVISIBLE);
        }

        if (endCardWeb != null) {
            endCardWeb.setVisibility(INVISIBLE);
        }
    }

    public final void setInstallMode(boolean installMode) {
        this.installMode = installMode;
    }

    /**
     * Any orientation other than portrait, including undefined, gets 18 instead of 15
     * density-independent pixels on the outer vertical edge. At density 2.0, landscape gives the
     * button row 30px side padding and 36px top padding, and portrait gives 30px on all three
     * padded edges.
     */
    public final void applyPadding(int orientation) {
        float density = getResources().getDisplayMetrics().density;

        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            buttonContainer.setPadding((int) (15 * density), (int) (18 * density), (int) (15 * density), 0);
            footerContainer.setPadding((int) (15 * density), 0, (int) (15 * density), (int) (18 * density));
        } else {
            buttonContainer.setPadding((int) (15 * density), (int) (15 * density), (int) (15 * density), 0);
            footerContainer.setPadding((int) (15 * density), 0, (int) (15 * density), (int) (15 * density));
        }
    }

    public final boolean isInstallMode() {
        return installMode;
    }

    /**
     * Flips between the wait and auto labels and restyles the button to match. It relies on
     * loadEndCard having created installButton first.
     */
    public final void toggleText() {
        installMode = !installMode;
        installButton.setText((installMode) ? autoText : waitText);
        styleButton(installButton, installMode);
    }

    /**
     * Returns false when no web end card was created, because only the WEBVIEW ad type creates
     * one.
     */
    public final boolean isEndCardPaused() {
        if (endCardWeb != null) {
            return endCardWeb.isPaused();
        }

        return false;
    }

    public final void pauseEndCard() {
        if (endCardWeb != null) {
            endCardWeb.pause();
        }
    }

}
