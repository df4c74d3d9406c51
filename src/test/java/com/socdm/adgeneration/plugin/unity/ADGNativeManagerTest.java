/*
 * Drives ADGNativeManager through load, show, dismiss and destroy for interstitials and banners,
 * and checks the messages sent to Unity. ADGStandIn.failWith picks an error code for loads to fail
 * with. Every message must go to the AdObject receiver with the payload "<name> from Android OS
 * #1", which names() checks before returning the names in order. The xhdpi qualifier fixes density
 * at 2, so dp values double in pixels.
 */
package com.socdm.adgeneration.plugin.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGStandIn;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ADGNativeManagerTest {
    private Activity activity;
    private ADGNativeManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        // "#1" is the suffix that names() expects at the end of every payload.
        manager = new ADGNativeManager("AdObject", "#1");
    }

    @After
    public void tearDown() {
        // Cleared so an error code set by one test does not make loads fail in the next.
        ADGStandIn.failWith = null;
    }

    private List<String> names() {
        // Drains the main looper first, so callbacks posted there are counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            assertEquals("AdObject", m[0]);
            assertEquals(m[1] + " from Android OS #1", m[2]);
            names.add(m[1]);
        }
        return names;
    }

    @Test
    public void interstitialLoadsShowsDismissesAndDestroys() {
        manager.loadInterstitial("48547");
        shadowOf(Looper.getMainLooper()).idle();
        manager.showInterstitial();
        manager.dismissInterstitial();
        manager.showInterstitial();
        manager.destroyInterstitial();

        // Load, show, dismiss, show and destroy yield one receive and two close messages in all,
        // and destroy clears the interstitial field.
        assertEquals(List.of("ADGInterstitialReceive", "ADGInterstitialClose", "ADGInterstitialClose"), names());
        assertNull(manager.interstitial);
    }

    @Test
    public void bannerLoadsAtItsDpPlaceThenHidesAndGoes() {
        manager.loadBanner("10723", 10, 20, 320, 50);
        shadowOf(Looper.getMainLooper()).idle();
        View banner = manager.bannerView;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        // At density 2, x 10, y 20, width 320 and height 50 in dp become margins 20 and 40 and a
        // 640 by 100 view.
        assertArrayEquals(new int[] {20, 40, 640, 100},
                new int[] {params.leftMargin, params.topMargin, params.width, params.height});

        manager.hideBanner();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        manager.destroyBanner();
        // Hiding sends no message. Destroy detaches the view from its parent and clears the field.
        assertEquals(List.of("ADGBannerReceive"), names());
        assertNull(banner.getParent());
        assertNull(manager.bannerView);
    }

    @Test
    public void eachErrorCodeReachesUnityUnderItsOwnName() {
        HashSet<String> seen = new HashSet<>();
        // Each error code is tried in turn and must produce exactly one message. All the names
        // must differ, and one of them must be ADGInterstitialNoAd.
        for (ADGConsts.ADGErrorCode code : ADGConsts.ADGErrorCode.values()) {
            ADGStandIn.failWith = code;
            UnityPlayer.messages.clear();
            manager.loadInterstitial("48547");
            List<String> names = names();
            assertEquals(1, names.size());
            seen.add(names.get(0));
        }
        assertTrue(seen.contains("ADGInterstitialNoAd"));
        assertEquals(ADGConsts.ADGErrorCode.values().length, seen.size());
    }

    @Test
    public void destroyedAdsSendNothingMore() {
        manager.loadBanner("10723", 0, 0, 320, 50);
        // Destroying right after load, before the main looper runs, means the load's callback must
        // send nothing.
        manager.destroyBanner();
        assertEquals(List.of(), names());
    }
}
