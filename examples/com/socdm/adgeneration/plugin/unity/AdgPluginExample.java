/*
 * Drives ADGNativeManager as Unity's C# would, with UnityPlayer.currentActivity set and every
 * message Unity receives printed. Each load is followed by an idle of the main looper so its
 * result arrives before the next call. Failures come from ADGStandIn.failWith, a static that
 * forces every load into the chosen error until it is reset.
 */
package com.socdm.adgeneration.plugin.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Plays Unity's part for the ADG plug-in; UnityPlayer prints every message Unity received. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class AdgPluginExample {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // "ADGObject" is the name the manager is given for messages back to Unity.
        ADGNativeManager manager = new ADGNativeManager("ADGObject", "(example)");

        System.out.println("1. interstitial: load, show, dismiss, show again (not loaded), destroy");
        manager.loadInterstitial("48547");
        idle();
        // Shows after a completed load, dismisses, then shows again, which is the not-loaded case
        // in the heading.
        manager.showInterstitial();
        manager.dismissInterstitial();
        manager.showInterstitial();
        manager.destroyInterstitial();
        idle();

        System.out.println("2. banner: load at (10,20) dp, 320x50 dp, hide, destroy");
        // Position and size are given in dp. The @Config qualifier xhdpi sets density 2, so if the
        // manager scales dp by density, 320x50 dp prints as 640x100 px.
        manager.loadBanner("10723", 10, 20, 320, 50);
        idle();
        System.out.println("   banner laid out: " + manager.bannerView.getLayoutParams().width + "x"
                + manager.bannerView.getLayoutParams().height + " px");
        manager.hideBanner();
        manager.destroyBanner();
        idle();
        System.out.println("   banner destroyed: " + (manager.bannerView == null));

        System.out.println("3. failures: one load per error code");
        // Sets failWith before each load so every ADGErrorCode is reported once, then clears it so
        // later loads succeed.
        for (ADGConsts.ADGErrorCode code : ADGConsts.ADGErrorCode.values()) {
            ADGStandIn.failWith = code;
            manager.loadInterstitial("48547");
            idle();
        }
        ADGStandIn.failWith = null;
    }
}
