package jp.obnotia.vamp;

/**
 * How the video player behaves: whether the user may cancel a playing ad, and the texts of the
 * dialog that asks.
 */
public class VAMPConfiguration {
    /**
     * Created eagerly, so getInstance() never returns null and every caller shares one instance.
     */
    private static final VAMPConfiguration instance = new VAMPConfiguration();

    /**
     * False by default, so the user cannot cancel unless the app allows it; volatile so a write is
     * seen on other threads.
     */
    private volatile boolean playerCancelable;

    public static VAMPConfiguration getInstance() {
        return instance;
    }

    public boolean isPlayerCancelable() {
        return playerCancelable;
    }

    public void setPlayerCancelable(boolean cancelable) {
        this.playerCancelable = cancelable;
    }

    /**
     * The dialog texts are fixed; there are no setters for them.
     */
    public String getPlayerAlertTitleText() {
        return "Close the video?";
    }

    public String getPlayerAlertBodyText() {
        return "If you close it now, you will not get the reward.";
    }

    public String getPlayerAlertCloseButtonText() {
        return "Close";
    }

    public String getPlayerAlertContinueButtonText() {
        return "Keep watching";
    }
}
