package jp.obnotia.vamp.player.core;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

/**
 * Fills the macros of an ad URL: [CACHEBUSTING] with a random number.
 */
public final class UrlResolver {
    public static URL resolve(Context context, URL url) throws MalformedURLException {
        String resolved = url.toString()
                .replace("[CACHEBUSTING]", String.valueOf(10000000 + new Random().nextInt(90000000)));
        return new URL(resolved);
    }
}
