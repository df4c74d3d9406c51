package jp.obnotia.vamp.player;

import jp.obnotia.vamp.config.Logger;

/**
 * What went wrong in the player, and where; logged as an error.
 */
public class VAMPPlayerReport {
    private final Throwable where;
    private final VAMPPlayerError code;
    private final String message;

    public VAMPPlayerReport(Throwable where, VAMPPlayerError code, String message) {
        this.where = where;
        this.code = code;
        this.message = message;
    }

    /**
     * Only logs the report, with where as the throwable; nothing is kept to read back.
     */
    public static void setLastError(VAMPPlayerReport report) {
        Logger.error(report.code + ": " + report.message, report.where);
    }
}
