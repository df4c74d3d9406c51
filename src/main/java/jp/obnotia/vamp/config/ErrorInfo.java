package jp.obnotia.vamp.config;

/**
 * Details that go with a VAMPError to the app.
 */
public class ErrorInfo {
    /**
     * Empty, not null, until a message is set.
     */
    private String message = "";

    /**
     * Returns this so that it chains after construction.
     */
    public ErrorInfo withMessage(String message) {
        this.message = message;
        return this;
    }

    public String getMessage() {
        return message;
    }
}
