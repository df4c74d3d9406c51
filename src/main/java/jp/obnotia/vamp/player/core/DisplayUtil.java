/*
 * Display-size helper; getRealSize includes system bars, so the size can exceed the app's usable
 * window.
 */
package jp.obnotia.vamp.player.core;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

final class DisplayUtil {
    /**
     * The whole display in physical pixels.
     */
    static Point getDisplaySize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }
}
