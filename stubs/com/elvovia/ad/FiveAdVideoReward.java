// Stand-in for the ad network SDK that FIVEMediation reaches by reflection (not served anywhere).
// A load is answered on the main thread: loaded, or the error code the caller set for the slot,
// or nothing at all for a slot the caller made silent. A shown ad starts, plays through and closes.
package com.elvovia.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FiveAdVideoReward implements FiveAdInterface {
    /** Slot id to the error code its loads fail with. */
    public static final Map<String, String> loadErrors = new HashMap<>();
    /** Slots whose loads never answer. */
    public static final Set<String> silentSlots = new HashSet<>();

    private final String slotId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FiveAdListener listener;
    private FiveAdState state = FiveAdState.NOT_LOADED;

    public FiveAdVideoReward(Activity activity, String slotId) {
        this.slotId = slotId;
    }

    public void setListener(FiveAdListener listener) {
        this.listener = listener;
    }

    public void loadAdAsync() {
        if (silentSlots.contains(slotId)) {
            return;
        }
        handler.post(() -> {
            String error = loadErrors.get(slotId);
            if (error != null) {
                state = FiveAdState.ERROR;
                listener.onFiveAdError(this, error);
            } else {
                state = FiveAdState.LOADED;
                listener.onFiveAdLoad(this);
            }
        });
    }

    public void show() {
        state = FiveAdState.SHOWING;
        handler.post(() -> listener.onFiveAdStart(this));
        handler.post(() -> listener.onFiveAdViewThrough(this));
        handler.post(() -> {
            state = FiveAdState.CLOSED;
            listener.onFiveAdClose(this);
        });
    }

    @Override
    public String getSlotId() {
        return slotId;
    }

    @Override
    public CreativeType getCreativeType() {
        return CreativeType.MOVIE;
    }

    @Override
    public boolean isSoundEnabled() {
        return true;
    }

    @Override
    public String getFiveAdTag() {
        return "";
    }

    @Override
    public FiveAdState getState() {
        return state;
    }
}
