package jp.obnotia.vamp.player;

import jp.obnotia.vamp.config.Logger;

/**
 * What went wrong last in the player, and where.
 */
public class VAMPPlayerReport {
    private static VAMPPlayerReport lastError;

    private final Throwable where;
    private final VAMPPlayerError code;
    private final String message;

    public VAMPPlayerReport(Throwable where, VAMPPlayerError code, String message) {
        this.where = where;
        this.code = code;
        this.message = message;
    }

    public static synchronized void setLastError(VAMPPlayerReport report) {
        lastError = report;
        Logger.error(report.code + ": " + report.message, report.where);
    }
}
