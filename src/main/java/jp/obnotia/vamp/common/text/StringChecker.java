/*
 * Two small text helpers: a null-or-empty test, and copying plain text to the system clipboard.
 */
package jp.obnotia.vamp.common.text;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public final class StringChecker {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text doubles as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }
}
