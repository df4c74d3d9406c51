/*
 * Runs UnityBridge, Logger and StringUtils inside a Robolectric activity that is set as
 * UnityPlayer.currentActivity, the static that UnityBridge sends through. Work that UnityBridge
 * posts to the main thread only happens when the main looper is idled. The last lines show a send
 * with no current activity. They then reset both statics the run changed, currentActivity and
 * Logger.debugEnabled, so later runs start from the same state.
 */
package com.priterex.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.priterex.core.utils.Logger;
import com.priterex.core.utils.StringUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays Unity's part: a current activity and the calls Unity's C# makes; UnityPlayer prints what reached Unity. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // UnityBridge reaches Unity through this static, and it is cleared near the end to show a
        // send with no activity.
        UnityPlayer.currentActivity = activity;

        System.out.println("1. messages");
        UnityBridge.sendMessage("OnReady");
        UnityBridge.sendMessageWithText("OnText", "hello");
        HashMap<String, Object> map = new HashMap<>();
        map.put("score", 42);
        UnityBridge.sendMessageWithMap("OnMap", map);
        // The method name is the four-letter string "null", not a null reference, and the printout
        // records that it sent nothing.
        UnityBridge.sendMessage("null");
        System.out.println("   (method \"null\" sent nothing)");

        System.out.println("2. UI thread and intents");
        UnityBridge.runOnUiThread(() -> System.out.println("   runnable ran on the UI thread"));
        UnityBridge.postIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")));
        // Lets the posted runnable and the posted intent run before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("   started: " + shadowOf(activity).getNextStartedActivity());

        System.out.println("3. logging");
        // Logged before debugEnabled is set, so it is not forwarded.
        Logger.logError("Example", "not forwarded while debugging is off");
        Logger.debugEnabled = true;
        Logger.logWarning("Example", "a warning");
        Logger.logError("Example", "an error");
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("4. strings");
        System.out.println("   parseJsonArray: " + Arrays.toString(StringUtils.parseJsonArray("[\"a\",\"b\"]")));
        // The double comma leaves an empty element, so this parse shows how malformed input is
        // returned.
        System.out.println("   parseJsonArray(malformed): " + Arrays.toString(StringUtils.parseJsonArray("[\"a\",,\"b\"]")));
        // The non-ASCII é checks that the round trip keeps multi-byte characters. trim() drops any
        // surrounding whitespace from the encoder output before it is printed and decoded.
        String encoded = StringUtils.encodeBase64("héllo").trim();
        System.out.println("   base64: " + encoded + " -> " + StringUtils.decodeBase64(encoded));

        UnityPlayer.currentActivity = null;
        UnityBridge.sendMessage("OnGone");
        System.out.println("   (no current activity: nothing sent)");
        Logger.debugEnabled = false;
    }
}
