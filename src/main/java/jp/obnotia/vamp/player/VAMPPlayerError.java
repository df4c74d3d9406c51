/*
 * Codes for player failures, passed to listeners and logged in reports.
 */
package jp.obnotia.vamp.player;

public enum VAMPPlayerError {
    UNSPECIFIED,
    CACHE_SERVICE_ERROR,
    SERVER_ERROR,
    FILE_NOT_FOUND
}
