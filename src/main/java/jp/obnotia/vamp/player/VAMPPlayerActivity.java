/*
 * Runs one full-screen video ad from an AdConfig, then shows an end card, sending tracking and
 * close events along the way. onCreate reads the config from saved state or the launching intent.
 * It builds the view tree, registers a screen receiver and an AdTracker, and starts an
 * OmidVideoSession only when the content has companions. VideoPlayerView then drives the ad
 * through the PlayerListener callbacks, and onProgress and onCompleted step the content through
 * start, quartiles and complete. For content type "VAMP-AR" each milestone is broadcast through
 * AdTracker; for other types the AdContent's own send methods are called, and most milestones are
 * mirrored to the session. The closing paths meet in finishAd, which sends the close broadcast at
 * most once (guarded by closeNotified), releases everything and finishes. Flags such as
 * showingEndCredits, cancelDialogShown and closeNotified are saved and restored, so a recreated
 * instance carries on with the same ad.
 */
package jp.obnotia.vamp.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.util.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

import jp.obnotia.vamp.VAMPConfiguration;
import jp.obnotia.vamp.config.Logger;
import jp.obnotia.vamp.measurement.HttpResponse;
import jp.obnotia.vamp.measurement.OmidVideoSession;
import jp.obnotia.vamp.player.core.AdConfig;
import jp.obnotia.vamp.player.core.AdSettings;
import jp.obnotia.vamp.player.core.AdTracker;
import jp.obnotia.vamp.player.core.CacheInitializer;
import jp.obnotia.vamp.player.core.ViewUtils;
import jp.obnotia.vamp.player.model.AdContent;
import jp.obnotia.vamp.player.model.AudioAction;
import jp.obnotia.vamp.player.model.PlaybackState;
import jp.obnotia.vamp.player.view.EndCardView;
import jp.obnotia.vamp.player.view.PlayerInfo;
import jp.obnotia.vamp.player.view.VideoPlayerView;

/**
 * The player view calls back into this activity through the PlayerListener methods for
 * preparation, progress, completion, control clicks, mute, pause, errors and buffering.
 */
@SuppressWarnings("MagicNumber")
public class VAMPPlayerActivity extends Activity implements VideoPlayerView.PlayerListener {

    /**
     * The ad configuration key and both identifier keys name the launching intent's extras as well
     * as saved-state entries, so changing a key changes what a caller must put into the intent.
     */
    private static final String PARAM_KEY_BASE = "jp.obnotia.vamp.player.";
    // --- SavedInstance param keys
    @NonNull
    private static final String PARAM_KEY_AD_CONFIGURATION = PARAM_KEY_BASE + "AdConfigurationKey";
    @NonNull
    private static final String PARAM_KEY_LP_FINISH = PARAM_KEY_BASE + "LpFinishKey";
    @NonNull
    private static final String PARAM_KEY_AUTO_INSTALL = PARAM_KEY_BASE + "AutoInstallKey";
    @NonNull
    private static final String PARAM_KEY_PLAYER_CANCELABLE = PARAM_KEY_BASE + "PlayerCancelableKey";
    @NonNull
    private static final String PARAM_KEY_CLOSE_NOTIFIED = PARAM_KEY_BASE + "CloseNotificationKey";
    @NonNull
    private static final String PARAM_KEY_AD_BROADCAST_IDENTIFIER = PARAM_KEY_BASE + "AdBroadcastIdentifier";
    @NonNull
    private static final String PARAM_KEY_AD_BROADCAST_IDENTIFIER_2 = PARAM_KEY_BASE + "AdBroadcastIdentifier2";
    @NonNull
    private static final String PARAM_KEY_END_CREDITS = PARAM_KEY_BASE + "EndCredits";
    @NonNull
    private static final String PARAM_KEY_CANCEL_DIALOG = PARAM_KEY_BASE + "CancelDialogKey";
    /**
     * The listener ignores focus changes, but the same instance is passed to requestAudioFocus and
     * abandonAudioFocus, which pair a request with its release by listener.
     */
    @NonNull
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    /**
     * Holds the result of the last requestAudioFocus; onPause abandons focus only when this equals
     * AUDIOFOCUS_REQUEST_GRANTED.
     */
    private int audioFocusResult;

    @Nullable
    private AdContent player;
    @Nullable
    private VideoPlayerView playerView;
    @Nullable
    private FrameLayout rootLayout;
    private EndCardView endCardLayout;

    private boolean cancelDialogShown;
    private boolean lpFinished;
    private boolean playerCancelable;
    private boolean autoInstall;
    private boolean closeNotified = false;
    private boolean showingEndCredits;

    @Nullable
    private OmidVideoSession companionController;
    @Nullable
    private AlertDialog cancelDialog;

    @Nullable
    private AdConfig adConfiguration;

    /**
     * adIdentifier tags every event, error and close broadcast sent through the static AdTracker
     * methods, while closeIdentifier is handed to the AdTracker instance; both default to -1 when
     * the intent lacks the extras.
     */
    private long adIdentifier, closeIdentifier;
    private AdSettings adSettings;
    @Nullable
    private String adUrl;

    @Nullable
    private AdTracker adTracker;

    private BroadcastReceiver screenReceiver;

    /**
     * resumed turns true in onResume only after the resume broadcast succeeds and turns false in
     * onPause; while resumeBlocked is true, onResume skips resumePlayback.
     */
    boolean resumed;
    boolean resumeBlocked;

    /**
     * Receives callbacks from the AdTracker built in onCreate; onClose and onFail both end the ad,
     * and onFail first broadcasts the error under adIdentifier.
     */
    private final AdTracker.AdListener adListener = new AdTracker.AdListener() {
        @Override
        public void onSendBeacon(String action, Map<String, String> data) {
            Logger.log();
        }

        @Override
        public void onClose(boolean skip, boolean skippable) {
            Logger.log();
            finishAd();
        }

        @Override
        public void onFail(VAMPPlayerError error) {
            Logger.log();
            AdTracker.sendError(VAMPPlayerActivity.this, adIdentifier, error);
            finishAd();
        }

        @Override
        public void onPlay() {
            Logger.log();
        }

        @Override
        public void onComplete() {
            Logger.log();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // requestWindowFeature must come before setContentView, which runs only after the views
        // are built further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        hideSystemUi();

        // A saved state wins over the intent, so a recreated activity keeps its flags; a fresh
        // launch resets them and takes cancelability from the global configuration.
        if (savedInstanceState != null) {
            adConfiguration = (AdConfig)savedInstanceState.getSerializable(PARAM_KEY_AD_CONFIGURATION);
            adIdentifier = savedInstanceState.getLong(PARAM_KEY_AD_BROADCAST_IDENTIFIER);
            closeIdentifier = savedInstanceState.getLong(PARAM_KEY_AD_BROADCAST_IDENTIFIER_2);
            showingEndCredits = savedInstanceState.getBoolean(PARAM_KEY_END_CREDITS);
            cancelDialogShown = savedInstanceState.getBoolean(PARAM_KEY_CANCEL_DIALOG);
            lpFinished = savedInstanceState.getBoolean(PARAM_KEY_LP_FINISH);
            autoInstall = savedInstanceState.getBoolean(PARAM_KEY_AUTO_INSTALL);
            playerCancelable = savedInstanceState.getBoolean(PARAM_KEY_PLAYER_CANCELABLE);
            closeNotified = savedInstanceState.getBoolean(PARAM_KEY_CLOSE_NOTIFIED);
        } else {

            Intent intent = getIntent();
            if (intent != null) {
                adConfiguration = (AdConfig)intent.getSerializableExtra(PARAM_KEY_AD_CONFIGURATION);
                adIdentifier = intent.getLongExtra(PARAM_KEY_AD_BROADCAST_IDENTIFIER, -1);
                closeIdentifier = intent.getLongExtra(PARAM_KEY_AD_BROADCAST_IDENTIFIER_2, -1);
            }
            showingEndCredits = false;
            cancelDialogShown = false;
            lpFinished = false;
            autoInstall = false;
            closeNotified = false;
            VAMPConfiguration configuration = VAMPConfiguration.getInstance();
            playerCancelable = configuration.isPlayerCancelable();
        }

        // Focus counts as not granted until onResume asks for it, so an onPause before any resume
        // abandons nothing.
        audioFocusResult = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        if (adConfiguration != null) {
            player = adConfiguration.getContent();
            adSettings = adConfiguration.getSettings();
            adSettings.setEnabled(true);

            adUrl = adConfiguration.getUrl();

            // Clears any receiver and tracker still held by this instance before new ones are
            // made; with none held it does nothing.
            releaseReceiverAndTracker();

            // Screen-off lets the screen sleep, and ACTION_USER_PRESENT, sent once the device is
            // unlocked, turns keep-screen-on back on.
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action != null) {
                        if (Intent.ACTION_USER_PRESENT.equals(action)) {
                            keepScreenOn();
                        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                            allowScreenOff();
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_OFF);

            registerReceiver(screenReceiver, filter);
            adTracker = new AdTracker(closeIdentifier, adListener);
            adTracker.attach(this);

            // A failed disk cache stops onCreate before any view exists; reportError has by then
            // run finishAd, which released the receiver and tracker registered just above.
            if (!CacheInitializer.initializeDiskCache(this)) {
                VAMPPlayerReport.setLastError(
                    new VAMPPlayerReport(new Throwable(),
                        VAMPPlayerError.CACHE_SERVICE_ERROR, "initializeDiskCache returned false."));

                reportError(VAMPPlayerError.CACHE_SERVICE_ERROR);
                return;
            }

            // The black root frame holds an inner hardware-layered frame that blocks focus for its
            // children and hosts the player view; the same centered MATCH_PARENT params are reused
            // for both.
            rootLayout = new FrameLayout(this);
            rootLayout.setMotionEventSplittingEnabled(false);
            rootLayout.setBackgroundColor(Color.BLACK);
            FrameLayout surfaceLayout = new FrameLayout(this);
            surfaceLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            surfaceLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            rootLayout.addView(surfaceLayout, params);

            // The end card reads cancelability from the global configuration, not from
            // playerCancelable, which may have come from saved state.
            endCardLayout = new EndCardView(this, VAMPConfiguration.getInstance().isPlayerCancelable());
            endCardLayout.applyPadding(getResources().getConfiguration().orientation);
            // An IllegalArgumentException from building the player view or loading the end card is
            // reported as UNSPECIFIED with its message, and onCreate stops.
            try {
                AdContent ac = adConfiguration.getContent();
                playerView = new VideoPlayerView(this,
                        ac.getEndCardPath(),
                        ac.getVideoUrl(),
                        ac.getSkipOffset(),
                        endCardLayout
                );
                endCardLayout.loadEndCard(adUrl, autoInstall, ac);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                VAMPPlayerReport.setLastError(
                        new VAMPPlayerReport(new Throwable(),
                                VAMPPlayerError.UNSPECIFIED,
                                e.getMessage())
                );
                reportError(VAMPPlayerError.UNSPECIFIED);
                return;
            }
            playerView.setMode(3);
            playerView.setListener(this);

            surfaceLayout.addView(playerView, params);
            setContentView(rootLayout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (adConfiguration.getContent() == null || CollectionUtils.isEmpty(adConfiguration.getContent().getCompanions())) {
                // without companions no session is started
                return;
            }
            if (adConfiguration != null) {
                companionController = new OmidVideoSession(this, adConfiguration);
                if (companionController != null) {
                    this.companionController.startSession(surfaceLayout);
                }
            }

            // Each call registers the end card's view for a slot as a friendly obstruction, and
            // only when the end card has that view; which control slot is used depends on
            // playerCancelable.
            sendCompanionSlotEvent(
                    playerCancelable ?
                            HttpResponse.TrackingSlot.CANCELABLE_CONTROLS : HttpResponse.TrackingSlot.DEFAULT_CONTROLS);
            sendCompanionSlotEvent(HttpResponse.TrackingSlot.PLAYER_CONTROLS);
            sendCompanionSlotEvent(HttpResponse.TrackingSlot.END_CARD);
        } else {
            // With no configuration there is nothing to play, so the error is broadcast and the
            // activity finishes right away.
            VAMPPlayerReport.setLastError(
                    new VAMPPlayerReport(new Throwable(),
                            VAMPPlayerError.UNSPECIFIED,
                            "mAdConfiguration == null")
            );
            reportError(VAMPPlayerError.UNSPECIFIED);
        }
    }

    /**
     * Does nothing unless the global configuration allows cancelling, and builds a dialog only
     * when none exists, so repeated calls never stack dialogs. The close button sends SKIPPED and
     * the cancel broadcast, then ends the ad. The continue button and a back-press cancel both
     * resume playback. Every path clears cancelDialogShown and cancelDialog first.
     */
    private void showCancelDialog() {
        VAMPConfiguration configuration = VAMPConfiguration.getInstance();

        if (!configuration.isPlayerCancelable()) {
            return;
        }

        if (cancelDialog == null) {
            // The screen may sleep while the dialog waits; leaveEndCredits turns keep-screen-on
            // back on once playback resumes.
            this.allowScreenOff();

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(configuration.getPlayerAlertTitleText())
                    .setMessage(configuration.getPlayerAlertBodyText())
                    .setPositiveButton(configuration.getPlayerAlertCloseButtonText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelDialogShown = false;
                            cancelDialog = null;

                            sendCompanionEvent(HttpResponse.TrackingEvent.SKIPPED, null);

                            AdTracker.sendEvent(VAMPPlayerActivity.this, adIdentifier, "jp.obnotia.vamp.player.action.cancel");
                            finishAd();
                        }
                    })
                    .setNegativeButton(configuration.getPlayerAlertContinueButtonText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelDialogShown = false;
                            cancelDialog = null;

                            resumePlayback();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelDialogShown = false;
                            cancelDialog = null;

                            resumePlayback();
                        }
                    });
            // On API 19 and later, dismissing the dialog re-applies immersive mode, which the
            // dialog can bring back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        VAMPPlayerActivity.this.hideSystemUi();
                    }
                });
            }
            cancelDialog = builder.create();

            // The flag is set before show, so onSaveInstanceState and onPlayUpdate already see the
            // dialog as pending.
            cancelDialogShown = true;
            cancelDialog.show();
        }
    }

    /**
     * Despite the name, no event is sent: the end card's view for the slot is registered with the
     * session as a friendly obstruction, and nothing happens without a session or that view.
     */
    private void sendCompanionSlotEvent(int slotId) {
        if (this.companionController != null && this.endCardLayout != null && this.endCardLayout.hasView(slotId)) {
            this.companionController.addFriendlyObstruction(this.endCardLayout.getView(slotId));
        }
    }

    /**
     * Companion events are dropped whenever no session was started, which is the case for content
     * without companions.
     */
    private void sendCompanionEvent(int eventType, @Nullable PlayerInfo playerInfo) {
        if (this.companionController == null) return;
        this.companionController.sendVideoEvent(eventType, playerInfo);
    }

    /**
     * Broadcasts the error under adIdentifier and then closes the ad through finishAd.
     */
    private void reportError(VAMPPlayerError error) {
        AdTracker.sendError(this, adIdentifier, error);
        finishAd();
    }

    /**
     * The player is paused before it is released, and each field is nulled after its cleanup, so a
     * second call, as from finishAd followed by onDestroy, finds nothing left to release.
     */
    private void releaseResources() {

        if (playerView != null) {
            if (playerView.isVideoPlaying()) {
                playerView.pause();
            }
            playerView.release();
            playerView = null;
        }
        releaseReceiverAndTracker();

        if (cancelDialog != null) {
            cancelDialog.dismiss();
            cancelDialog = null;
        }
        player = null;
        adSettings = null;
        adUrl = null;
        adConfiguration = null;

        if (rootLayout != null) {
            ViewUtils.removeView(rootLayout);
            rootLayout = null;
        }
    }

    /**
     * The close broadcast carries whether the content completed and goes out only once per ad,
     * even across recreation, because closeNotified is saved; the companion CLOSE event, however,
     * is sent on each call.
     */
    private void finishAd() {
        if (!closeNotified) {
            AdTracker.sendClose(this, adIdentifier, player != null && player.isCompleted());
            closeNotified = true;
        }
        sendCompanionEvent(HttpResponse.TrackingEvent.CLOSE, null);

        releaseResources();
        finish();
    }

    /**
     * Reports the end-card slot view to the session as the companion shown, only when a session
     * exists and the end card has that view.
     */
    private void notifyEndCardShown() {
        int slotId = HttpResponse.TrackingSlot.END_CARD;
        if (this.companionController != null && this.endCardLayout != null && this.endCardLayout.hasView(slotId)) {
            this.companionController.sendCompanionView(this.endCardLayout.getView(slotId));
        }
    }

    /**
     * Nulling the receiver after unregistering keeps a later call from unregistering it again,
     * which Android rejects with an IllegalArgumentException.
     */
    private void releaseReceiverAndTracker() {

        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        if (adTracker != null) {
            adTracker.release();
            adTracker = null;
        }
    }

    /**
     * While the end card is up, this re-enters the end card instead of restarting the video.
     * Otherwise, when the video is not playing, it seeks to the saved position and broadcasts
     * resume for a position above zero or play for zero. For example, a saved position of 4200 ms
     * seeks to 4200 and sends resume. No event is sent while the cancel dialog is pending.
     */
    final void resumePlayback() {
        if (player == null || playerView == null) {
            return;
        }

        if (showingEndCredits) {
            enterEndCredits();
        } else if (!playerView.isVideoPlaying()) {
            leaveEndCredits();
            playerView.seekTo((int)player.getPosition());
            if (!cancelDialogShown) {
                if (player.getPosition() > 0) {
                    // For "VAMP-AR" content, resume goes out as an AdTracker broadcast and no
                    // companion RESUME is sent; other content reports through sendResume and the
                    // session.
                    if (player.getType() != null && player.getType().equals("VAMP-AR")) {
                        AdTracker.sendEvent(this, adIdentifier, "resume", new HashMap<String, String>());
                    } else {
                        player.sendResume();
                        sendCompanionEvent(HttpResponse.TrackingEvent.RESUME, null);
                    }
                } else {
                    AdTracker.sendEvent(this, adIdentifier, "jp.obnotia.vamp.player.action.play");
                }
            }
        }
    }

    private void pausePlayback() {
        if (player == null || playerView == null) {
            return;
        }
        playerView.pause();
    }

    private void keepScreenOn() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The screen may sleep on the end card; the controls are forced visible when there is no
     * content or it has no click URL.
     */
    private void enterEndCredits() {
        this.allowScreenOff();
        this.showingEndCredits = true;

        boolean forceShowControl = player == null || player.getClickUrl() == null;

        playerView.setVisibleState(forceShowControl);
        notifyEndCardShown();
    }

    private void leaveEndCredits() {
        this.keepScreenOn();
        this.showingEndCredits = false;
        playerView.hideThumbnail();
    }

    /**
     * A click URL starting with "http", which includes https, counts as an HTTP click and any
     * other scheme as another click; a null or empty URL sends nothing.
     */
    private void sendClickThroughEvent(){
        if (this.player.getClickUrl() != null && this.player.getClickUrl().length() > 0) {
            if (this.player.getClickUrl().startsWith("http")) {
                sendCompanionEvent(HttpResponse.TrackingEvent.CLICK_HTTP, null);
            } else {
                sendCompanionEvent(HttpResponse.TrackingEvent.CLICK_OTHER, null);
            }
        }
    }

    /**
     * The companion click event goes out before the content handles the click; callers here ignore
     * the returned result.
     */
    private boolean handleClickThrough() {
        sendClickThroughEvent();
        return player.handleClick(this);
    }

    /**
     * Hides the navigation bar on every level, also hides the status bar from API 16, and from API
     * 19 uses sticky immersive mode, so a swipe shows the bars only briefly.
     */
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Android calls this after onCreate, so the fields are read again from the same keys, and the
     * end card, built earlier with the default autoInstall, gets the saved install mode.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        adConfiguration = (AdConfig)inState.getSerializable(PARAM_KEY_AD_CONFIGURATION);
        adIdentifier = inState.getLong(PARAM_KEY_AD_BROADCAST_IDENTIFIER);
        closeIdentifier = inState.getLong(PARAM_KEY_AD_BROADCAST_IDENTIFIER_2);
        showingEndCredits = inState.getBoolean(PARAM_KEY_END_CREDITS);
        cancelDialogShown = inState.getBoolean(PARAM_KEY_CANCEL_DIALOG);
        lpFinished = inState.getBoolean(PARAM_KEY_LP_FINISH);
        autoInstall = inState.getBoolean(PARAM_KEY_AUTO_INSTALL);
        playerCancelable = inState.getBoolean(PARAM_KEY_PLAYER_CANCELABLE);
        closeNotified = inState.getBoolean(PARAM_KEY_CLOSE_NOTIFIED);
        if(endCardLayout!=null){
            endCardLayout.setInstallMode(autoInstall);
        }
        if (adConfiguration != null) {
            player = adConfiguration.getContent();
            adSettings = adConfiguration.getSettings();

            adUrl = adConfiguration.getUrl();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Marked before pausing, so any code that checks resumed sees false from here on.
        resumed = false;

        pausePlayback();

        // Focus is abandoned only if the last request was granted, matching the single request
        // made in onResume.
        if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
            am.abandonAudioFocus(audioFocusListener);
        }
        allowScreenOff();
    }

    @Override
    protected void onResume() {
        // System UI is hidden and audio focus requested before super.onResume, so the bars and
        // sound are set before playback resumes below.
        this.hideSystemUi();

        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        audioFocusResult = am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        super.onResume();

        // If the resume broadcast cannot be sent, the failure is logged and resumed stays false,
        // so playback is not resumed.
        if (!AdTracker.sendEvent(this, adIdentifier, "jp.obnotia.vamp.player.action.resume")) {
            jp.obnotia.vamp.JsonParser.log(VAMPPlayerError.UNSPECIFIED.toString());
            return;
        }

        resumed = true;

        if (!resumeBlocked) {
            resumePlayback();
        }
    }

    /**
     * The end card's current install mode is read back into autoInstall just before saving, so a
     * recreated activity restores the mode the end card had, not the one it started with.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(PARAM_KEY_AD_CONFIGURATION, adConfiguration);
        outState.putLong(PARAM_KEY_AD_BROADCAST_IDENTIFIER, adIdentifier);
        outState.putLong(PARAM_KEY_AD_BROADCAST_IDENTIFIER_2, closeIdentifier);
        outState.putBoolean(PARAM_KEY_END_CREDITS, showingEndCredits);
        outState.putBoolean(PARAM_KEY_CANCEL_DIALOG, cancelDialogShown);
        outState.putBoolean(PARAM_KEY_LP_FINISH, lpFinished);
        outState.putBoolean(PARAM_KEY_PLAYER_CANCELABLE, playerCancelable);
        outState.putBoolean(PARAM_KEY_CLOSE_NOTIFIED, closeNotified);
        if(endCardLayout!=null){
            autoInstall = endCardLayout.isInstallMode();
        }
        outState.putBoolean(PARAM_KEY_AUTO_INSTALL, autoInstall);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void onBackPressed() {
        try {
            if (player.getState() != PlaybackState.COMPLETE) {
                if (!VAMPConfiguration.getInstance().isPlayerCancelable() || cancelDialogShown) {
                    return;
                }
                pausePlayback();
                showCancelDialog();
                return;
            }
            if (showingEndCredits && endCardLayout != null && endCardLayout.isEndCardPaused()) {
                endCardLayout.pauseEndCard();
            } else {
                finishAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishAd();
        }
    }

    /**
     * This guarantees a single close broadcast if the activity is destroyed without going through
     * finishAd. A destroy for a configuration change sends none, as the new instance goes on with
     * the ad.
     */
    @Override
    protected void onDestroy() {
        if (!closeNotified && !isChangingConfigurations()) {
            AdTracker.sendClose(this, adIdentifier, player != null && player.isCompleted());
            closeNotified = true;
        }
        // Resources are released even on a configuration change; the recreated instance builds its
        // own player, receiver and tracker in onCreate.
        releaseResources();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Padding follows orientation, so the end card is re-laid out whenever a handled
        // configuration change arrives.
        endCardLayout.applyPadding(newConfig.orientation);
    }

    @Override
    public void onPrepared() {
        // Seeking to the stored position lets a resumed or recreated player continue where it
        // stopped; position 0 starts from the beginning.
        playerView.seekTo((int)player.getPosition());
        if (companionController != null) {
            companionController.loadVideoAd(playerCancelable);
        }
        sendCompanionEvent(HttpResponse.TrackingEvent.PREPARED, null);
    }

    @Override
    public void onPlayUpdate() {
        // After recreation cancelDialogShown can be true while no dialog object exists; the first
        // play update pauses and rebuilds the dialog, and while one exists showCancelDialog adds
        // nothing.
        if (cancelDialogShown) {
            playerView.pause();
            showCancelDialog();
        }
    }

    /**
     * Times are in milliseconds. The remaining-seconds text truncates: duration 30000 and progress
     * 12500 give 17500 / 1000 = 17.
     */
    @Override
    public void onProgress(int progress, int duration) {
        player.setPosition(progress);
        PlaybackState state = player.getState();
        if (duration > 0) {
            int after = Math.max((duration - progress) / 1000 , 0);
            if (state.compareTo(PlaybackState.MIDPOINT) <= 0 || progress > 0) {
                playerView.setProgressText(after);
            }
        }
        // rate is the played fraction. The milestone chain is an else-if chain keyed on the
        // current state, so at most one milestone fires per call and none is skipped into.
        float rate = (float)progress / (float)duration;
        // Start fires once more than one second has played. Non-cancelable ads count the
        // impression here, while cancelable ads count it only in onCompleted.
        if (player.isStartPending() && progress > 1000) {
            if (!playerCancelable) {
                if (player.getType() != null && player.getType().equals("VAMP-AR")) {
                    AdTracker.sendEvent(this, adIdentifier, "impression",
                            new HashMap<String, String>());
                    player.setState(PlaybackState.IMPRESSION);
                } else{
                player.sendImpression();
            }
            }
            // "VAMP-AR" content sets its own state after each broadcast; for other types only the
            // AdContent send methods are called, and the state is not set here.
            if (player.getType() != null && player.getType().equals("VAMP-AR")) {
                AdTracker.sendEvent(this, adIdentifier, "start", new HashMap<String, String>());
                player.setState(PlaybackState.START);
            } else {
                player.sendStart();
                sendCompanionEvent(HttpResponse.TrackingEvent.START, playerView.getVideoView());
            }
        } else if (state == PlaybackState.START && rate > 0.25) {
            if (player.getType() != null && player.getType().equals("VAMP-AR")) {
                AdTracker.sendEvent(this, adIdentifier, "firstQuartile", new HashMap<String, String>());
                player.setState(PlaybackState.FIRST_QUARTILE);
            } else{
            player.sendFirstQuartile();
            }
            sendCompanionEvent(HttpResponse.TrackingEvent.FIRST_QUARTILE, null);
        } else if (state == PlaybackState.FIRST_QUARTILE && rate > 0.5) {
            if (player.getType() != null && player.getType().equals("VAMP-AR")) {
                AdTracker.sendEvent(this, adIdentifier, "midpoint", new HashMap<String, String>());
                player.setState(PlaybackState.MIDPOINT);
            } else{
            player.sendMidpoint();
            }

            sendCompanionEvent(HttpResponse.TrackingEvent.MIDPOINT, null);
        } else if (state == PlaybackState.MIDPOINT && rate > 0.75) {
            if (player.getType() != null && player.getType().equals("VAMP-AR")) {
                AdTracker.sendEvent(this, adIdentifier, "thirdQuartile", new HashMap<String, String>());
                player.setState(PlaybackState.THIRD_QUARTILE);
            } else {
            player.sendThirdQuartile();
            }
            sendCompanionEvent(HttpResponse.TrackingEvent.THIRD_QUARTILE, null);
        }

        // Progress is reported on every call until completion, with the percentage rounded up:
        // rate 0.253 gives 26, which goes into the map as "26.0" or to reportProgress as 26.
        if (state != PlaybackState.COMPLETE) {
            HashMap<String, String> data = new HashMap<>();

            data.put("currentTime", String.valueOf(progress));
            data.put("currentPercentage", String.valueOf(Math.ceil(rate * 100f)));
            if (player.getType() != null && player.getType().equals("VAMP-AR")) {
                AdTracker.sendEvent(this, adIdentifier, "progress", data);
            } else {
                player.reportProgress(progress, (int) Math.ceil(rate * 100));
            }
        }
    }

    /**
     * The click paths that leave the ad re-enter this method with "close_button", so they all end
     * through finishAd. During the video, clickable_area resumes playback instead. install_button
     * toggles the end card text before the end card is shown. After that it acts as clickable_text
     * when there is a click URL, or opens adUrl directly when there is none. show_endcard runs at
     * most once per ad because lpFinished is saved.
     */
    @Override
    public void onCtlClickEvent(String eventName) {
        Logger.log();
        switch (eventName) {
            case "close_button":
                this.finishAd();
                break;
            case "clickable_text":
                handleClickThrough();
                this.onCtlClickEvent("close_button");
                break;
            case "clickable_area":
                if (showingEndCredits) {
                    handleClickThrough();
                    this.onCtlClickEvent("close_button");
                } else {
                    this.resumePlayback();
                }
                break;
            case "install_button":
                if (showingEndCredits) {
                    if (player.getClickUrl() != null) {
                        this.onCtlClickEvent("clickable_text");
                    } else {
                        player.openUrl(this, adUrl);
                        this.sendClickThroughEvent();
                        this.onCtlClickEvent("close_button");
                    }
                } else {
                    if (this.endCardLayout != null) {
                        endCardLayout.toggleText();
                    }
                }
                break;
            case "show_endcard":
                if (!lpFinished) {
                    lpFinished = true;
                    player.showEndCard();
                }
                break;
            default:
        }
    }

    @Override
    public void onCtlClickOptOutLink() {
        // Opens the fixed opt-out page with an ACTION_VIEW intent, which leaves this activity on
        // the back stack.
        Uri uri = Uri.parse("https://vendor.example/optout/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void onCompleted(int progress) {
        // The thumbnail is cached on every completion, before the completed check, so the end card
        // can show it even on a repeat call.
        playerView.cacheImage(player.getThumbnailUrl(), player.getThumbnailPath());

        if (!player.isCompleted()) {
            // Cancelable ads count the impression only at completion, mirroring the non-cancelable
            // case in onProgress.
            if (playerCancelable) {
                if (player.getType() != null && player.getType().equals("VAMP-AR")) {
                    AdTracker.sendEvent(this, adIdentifier, "impression",
                            new HashMap<String, String>());
                    player.setState(PlaybackState.IMPRESSION);
                } else {
                    player.sendImpression();
                } 
            }
            if (player.getType() != null && player.getType().equals("VAMP-AR")) {
                AdTracker.sendEvent(this, adIdentifier, "complete", new HashMap<String, String>());
                player.setState(PlaybackState.COMPLETE);
            } else {
                player.sendComplete();
            }

            sendCompanionEvent(HttpResponse.TrackingEvent.COMPLETE, null);
            AdTracker.sendEvent(this, adIdentifier, "jp.obnotia.vamp.player.action.completed");

            // Switching to the end card happens only on the first completion; later calls just
            // record the played time below.
            enterEndCredits();
        }
        player.setPlayedTime(progress);
    }

    @Override
    public void onMuted() {
        // For "VAMP-AR" the mute goes out as a broadcast, otherwise as an audio action on the
        // content; the session gets MUTE either way.
        if (player.getType() != null && player.getType().equals("VAMP-AR")) {
            AdTracker.sendEvent(this, adIdentifier, "mute", new HashMap<String, String>());
        } else {
            player.setAudioAction(AudioAction.MUTE);
        }
        sendCompanionEvent(HttpResponse.TrackingEvent.MUTE, null);
    }

    @Override
    public void onUnmuted() {
        // Same split as onMuted, with the session always getting UNMUTE.
        if (player.getType() != null && player.getType().equals("VAMP-AR")) {
            AdTracker.sendEvent(this, adIdentifier, "unmute", new HashMap<String, String>());
        } else {
        player.setAudioAction(AudioAction.UNMUTE);
        }
        sendCompanionEvent(HttpResponse.TrackingEvent.UNMUTE, null);
    }

    @Override
    public void onPaused(int progress, int duration) {
        if (player.getType() != null && player.getType().equals("VAMP-AR")) {
            AdTracker.sendEvent(this, adIdentifier, "pause", new HashMap<String, String>());
        } else {
            player.setAudioAction(AudioAction.PAUSE);
        }
        // On the end card the position is stored as the full duration, so a later seek in
        // resumePlayback or onPrepared lands at the end instead of replaying the video.
        player.setPosition(showingEndCredits ? duration : progress);
        sendCompanionEvent(HttpResponse.TrackingEvent.PAUSE, null);
    }

    @Override
    public void onError(VAMPPlayerError error) {
        // Player errors take the same path as setup failures: an error broadcast, then finishAd.
        reportError(error);
    }

    @Override
    public void onCtlClickCancel() {
        // Unlike onBackPressed, this does not check cancelDialogShown first, but showCancelDialog
        // still adds no second dialog while one exists.
        pausePlayback();
        showCancelDialog();
    }

    @Override
    public void onBuffering(int percent) {
        int duration = playerView.getVideoView().getDuration();
        // Before the duration is known there is nothing to measure the buffer against.
        if (duration <= 0) {
            return;
        }
        // The buffered amount is turned into a percent of the duration and compared with the
        // reported percent: with duration 20000, buffered 5000 gives 25, and a reported 20 sends
        // BUFFER_START; a value of 100 or below the report sends BUFFER_FINISH.
        int playerPercent = playerView.getVideoView().getBuffered() * 100 / duration;
        sendCompanionEvent(playerPercent >= percent && 100 > playerPercent ?
                HttpResponse.TrackingEvent.BUFFER_START : HttpResponse.TrackingEvent.BUFFER_FINISH, null);
    }
}
