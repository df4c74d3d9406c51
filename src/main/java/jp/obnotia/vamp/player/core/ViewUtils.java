/*
 * Small view helpers: removeFromParent detaches a view from a ViewGroup parent and does nothing
 * for a null view or any other parent; removeView just delegates to it.
 */
package jp.obnotia.vamp.player.core;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils {
    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static void removeView(View view) {
        removeFromParent(view);
    }
}
