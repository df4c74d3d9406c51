/*
 * Checks the bridge from Java into Unity. Messages go through UnityPlayer to the object named by
 * NativeConfig.pluginName, and intents start on the current activity via the UI thread. Errors are
 * logged and echoed to Unity only in debug mode, and StringUtils parses JSON arrays and Base64.
 * setUp and tearDown reset the shared statics that the bridge reads, so tests do not leak into
 * each other.
 */
package com.priterex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.priterex.core.config.NativeConfig;
import com.priterex.core.utils.Logger;
import com.priterex.core.utils.StringUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The bridge reads these statics, so each test starts with a live activity and an empty
        // message log.
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        // Restores every static the tests change: no activity, debug off and the NPBinding
        // receiver.
        UnityPlayer.currentActivity = null;
        Logger.debugEnabled = false;
        NativeConfig.pluginName = "NPBinding";
    }

    @Test
    public void sendsMessagesToThePluginReceiver() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("k", 1);
        UnityBridge.sendMessageWithMap("OnMap", map);
        NativeConfig.pluginName = "X";
        UnityBridge.sendMessage("OnReady");
        UnityBridge.sendMessage("null");
        UnityPlayer.currentActivity = null;
        UnityBridge.sendMessage("OnLost");

        // The map is sent as JSON to NPBinding. The message named "null" and the one sent with no
        // current activity are dropped. That leaves two messages, the second with an empty payload
        // and the new receiver name X.
        assertEquals(2, UnityPlayer.messages.size());
        assertArrayEquals(new String[] {"NPBinding", "OnMap", "{\"k\":1}"}, UnityPlayer.messages.get(0));
        assertArrayEquals(new String[] {"X", "OnReady", ""}, UnityPlayer.messages.get(1));
    }

    @Test
    public void postsIntentsOnTheUiThread() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"));
        UnityBridge.postIntent(intent);
        // The intent starts only once the main looper runs the posted work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(intent, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void errorsReachUnityOnlyWhenDebugging() {
        Logger.logError("T", "quiet");
        Logger.debugEnabled = true;
        Logger.logError("T", "boom");
        shadowOf(Looper.getMainLooper()).idle();

        // With debug off, the first error leaves no log entry. With debug on, the second is logged
        // once at ERROR level and reaches Unity with its tag in brackets before the text.
        assertEquals(1, ShadowLog.getLogsForTag("T").size());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("T").get(0).type);
        assertEquals(1, UnityPlayer.messages.size());
        assertEquals("[T]boom", UnityPlayer.messages.get(0)[2]);
    }

    @Test
    public void parsesJsonArraysAndBase64() {
        // Non-string items come back as strings. The text null, invalid JSON and an array with an
        // empty slot each give null.
        assertArrayEquals(new String[] {"a", "1"}, StringUtils.parseJsonArray("[\"a\",1]"));
        assertNull(StringUtils.parseJsonArray("null"));
        assertNull(StringUtils.parseJsonArray("oops"));
        assertNull(StringUtils.parseJsonArray("[\"a\",,\"b\"]"));
        String encoded = StringUtils.encodeBase64("héllo");
        // The encoded form ends in a newline, and decoding it returns the original accented text.
        assertEquals("aMOpbGxv\n", encoded);
        assertEquals("héllo", StringUtils.decodeBase64(encoded));
    }
}
