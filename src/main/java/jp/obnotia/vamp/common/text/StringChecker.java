package jp.obnotia.vamp.common.text;

public final class StringChecker {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
