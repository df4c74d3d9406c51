/*
 * Static helpers that pass messages from Java to the Unity side and run work on the current Unity
 * activity's UI thread. All message sends funnel into sendMessageWithText: map payloads are first
 * serialized to JSON by JsonUtils. A message is only sent when its method name is non-empty and an
 * activity is current, so early calls are dropped, not queued. Intents and UI work are likewise
 * posted only while an activity exists.
 */
package com.priterex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.priterex.core.config.NativeConfig;
import com.priterex.core.utils.JsonUtils;
import com.priterex.core.utils.Logger;
import com.priterex.core.utils.StringUtils;

import java.util.HashMap;

public class UnityBridge{
    public static void sendMessage(String methodName){
        sendMessageWithText(methodName, "");
    }

    public static void sendMessageWithText(String methodName, String text) {
        // isNullOrEmpty also rejects the literal text "null", so a method name of "null" is
        // dropped silently.
        if(StringUtils.isNullOrEmpty(methodName)){
            return;
        }

        Logger.logDebug("UnitySendMessage", "Method Name : "+methodName+" Message : "+text);
        if(UnityBridge.getContext()!=null) {
            UnityPlayer.UnitySendMessage(NativeConfig.pluginName,methodName,text);
        }
    }

    public static void sendMessageWithMap(String methodName, HashMap map) {
        String jsonString = JsonUtils.toJson(map);
        UnityBridge.sendMessageWithText(methodName, jsonString);
    }

    public static Context getContext(){
        return UnityPlayer.currentActivity;
    }

    public static void runOnUiThread(Runnable runnable){
        // The cast holds because getContext returns the current activity.
        Activity activity = (Activity)UnityBridge.getContext();
        if(activity!=null) {
            activity.runOnUiThread(runnable);
        }
    }

    public static void postIntent(Intent data) {
        UnityBridge.runOnUiThread(new IntentRunnable(data));
    }
}
