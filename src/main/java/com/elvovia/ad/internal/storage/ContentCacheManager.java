/*
 * Keeps the in-memory index of cached resource files, together with the persisted user setting and
 * OMID JS libraries, all stored as flat files in root.fileStore. initialize must run first: it
 * checks the SDK version file, clears old files on a change, sorts every listed file with
 * CacheKeys.getKeyType, deletes orphans and stale copies, and fills the maps. After that,
 * getCacheEntry hands out FileCache wrappers, and setUserSetting and putOmidJsLib update memory at
 * once and post their disk writes to the IO handler. The maps and the setting fields are read and
 * written under lock, while the fileStore calls here run outside it.
 */
package com.elvovia.ad.internal.storage;

import android.os.Handler;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.UserSetting;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.cache.FileCache;
import com.elvovia.ad.internal.handler.HandlerProvider;
import com.elvovia.ad.internal.util.Clock;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentCacheManager {
    /**
     * Guards both entry maps, userSetting, userSettingKey, omidJsLibs and lastSaveTime, including
     * the IO-thread tasks posted by setUserSetting and putOmidJsLib.
     */
    public final Object lock = new Object();
    public final StorageRoot root;
    public final HandlerProvider ioThreadProvider;
    public final Clock clock;
    public final Logger log;
    /**
     * Keyed by CacheKeys.buildCacheKey names. Permanent and temporary entries are kept apart so
     * that deleteResource and listTemporaryKeys only touch temporary ones.
     */
    public final Map<String, FileCache> permanentEntries = new HashMap<>();
    public final Map<String, FileCache> temporaryEntries = new HashMap<>();
    public UserSetting userSetting = UserSetting.DEFAULT;
    /**
     * Name of the user setting file currently on disk, or null if there is none. saveUserSetting
     * swaps it and deletes the file it replaces.
     */
    public String userSettingKey = null;
    public final Map<String, String> omidJsLibs = new HashMap<>();
    /**
     * Clock time of the latest putOmidJsLib or initialize. saveAndPrune compares it with its own
     * save time to tell whether a newer put followed.
     */
    public long lastSaveTime = 0;

    public ContentCacheManager(StorageRoot root, HandlerProvider ioThreadProvider, Clock clock,
                               Logger log) {
        this.root = root;
        this.ioThreadProvider = ioThreadProvider;
        this.clock = clock;
        this.log = log;
    }

    // initialize the cache manager.
    // this checks the SDK version, removes the previous cache entries except user settings if the SDK version
    // doesn't match, and lists all the cache entries that are already persisted.
    public Status initialize(int sdkVer) {
        // Any failure below returns early with in-memory state untouched, because the maps and
        // fields are only assigned in the final locked block.
        Status status = root.fileStore.ensureDirectory();
        if (!status.success) {
            return status;
        }
        // load the SDK version.
        Result<Boolean> checkSdkUpdateResult = getSdkUpdate(sdkVer);
        if (!checkSdkUpdateResult.success) {
            return Status.failure(checkSdkUpdateResult.error);
        }
        boolean sdkUpdated = checkSdkUpdateResult.value;
        // The version file is written only after the clear, and the clear deletes it, so a failed
        // clear leaves it missing or stale and the next initialize clears again.
        if (sdkUpdated) {
            // SDK was updated, clear the previous cache.
            Status clearPreviousCacheStatus = clearPreviousCache();
            if (!clearPreviousCacheStatus.success) {
                return clearPreviousCacheStatus;
            }
            // write the latest SDK version.
            Result<Void> updateVersionResult = root.fileStore.write(CacheKeys.SDK_VERSION, ("" + sdkVer).getBytes());
            if (!updateVersionResult.success) {
                return Status.failure(updateVersionResult.error);
            }
        }

        // Listing happens after any clear, so files the clear removed are not sorted again.
        Result<List<String>> listAllCacheKeyResult = root.fileStore.list();
        if (!listAllCacheKeyResult.success) {
            return Status.failure(listAllCacheKeyResult.error);
        }
        List<String> allKeys = listAllCacheKeyResult.value;
        List<String> permanentKeys = new ArrayList<>();
        List<String> temporaryKeys = new ArrayList<>();
        List<String> successKeys = new ArrayList<>();
        List<String> userSettingKeys = new ArrayList<>();
        List<String> userAttributeKeys = new ArrayList<>();
        List<String> omidJsKeys = new ArrayList<>();
        List<String> unknownKeys = new ArrayList<>();
        // Each listed file goes into exactly one list. The version file is skipped, so it is
        // neither loaded nor deleted.
        for (String key : allKeys) {
            CacheKeys.KeyType keyType = CacheKeys.getKeyType(key);
            switch (keyType) {
                case SDK_VERSION:
                    break;
                case PERMANENT_RESOURCE:
                    permanentKeys.add(key);
                    break;
                case TEMPORARY_RESOURCE:
                    temporaryKeys.add(key);
                    break;
                case SUCCESS:
                    successKeys.add(key);
                    break;
                case USER_SETTING:
                    userSettingKeys.add(key);
                    break;
                case MEDIA_USER_ATTRIBUTE_HASH:
                    userAttributeKeys.add(key);
                    break;
                case OMID_JS_LIB:
                    omidJsKeys.add(key);
                    break;
                case UNKNOWN:
                default:
                    unknownKeys.add(key);
                    break;
            }
        }
        // delete success markers whose resource no longer exists.
        for (String successKey : successKeys) {
            String targetCacheKey = CacheKeys.stripSuccessSuffix(successKey);
            // Example: "res-6.abc.success" survives only if "res-6.abc" was listed too.
            if (!(permanentKeys.contains(targetCacheKey) || temporaryKeys.contains(targetCacheKey))) {
                deleteFile(successKey);
            }
        }
        for (String unknownKey : unknownKeys) {
            deleteFile(unknownKey);
        }

        // try to find the latest UserSetting object.
        long latestUserSettingTimestamp = 0;
        UserSetting latestUserSetting = UserSetting.DEFAULT;
        String latestUserSettingKey = null;
        for (String key : userSettingKeys) {
            long ts = -1;
            if (CacheKeys.isUserSettingKey(key)) {
                try {
                    // Skips the 3-character "us-" prefix; the rest must parse as a long, such as
                    // the clock value saveUserSetting put there.
                    ts = Long.parseLong(key.substring(3));
                } catch (NumberFormatException _ex) {
                    // continue
                }
            }
            // With >=, a file listed later with an equal timestamp replaces the earlier winner. A
            // file older than the current winner is deleted without being read.
            boolean eligible = ts >= latestUserSettingTimestamp;
            if (eligible) {
                Result<FileContent> readResult = root.fileStore.read(key);
                if (readResult.success) {
                    String data = readResult.value.asString();

                    Ad.EnabledState soundEnabled = Ad.EnabledState.UNSPECIFIED;
                    // Content is read as "key:value" lines. Lines without exactly one colon are
                    // skipped, and a missing or unknown soundEnabled value stays UNSPECIFIED.
                    for (String line : data.split("\n")) {
                        String[] kv = line.split(":");
                        if (kv.length != 2) {
                            continue;
                        }
                        String k = kv[0];
                        String v = kv[1];
                        if (k.equals("soundEnabled")) {
                            try {
                                soundEnabled = Ad.EnabledState.valueOf(v);
                            } catch (Throwable _ex) {
                                // ignore the error and continue
                            }
                        }
                    }
                    // As in the attribute loop, the earlier winner is deleted when a newer key
                    // replaces it.
                    if (latestUserSettingKey != null) {
                        deleteFile(latestUserSettingKey);
                    }
                    latestUserSettingTimestamp = ts;
                    latestUserSetting = new UserSetting(soundEnabled);
                    latestUserSettingKey = key;
                    continue;
                }
            }
            // Reached by unparseable, older or unreadable files, so only the final winner is kept.
            deleteFile(key);
        }

        // keep only the latest readable media user attribute entry.
        long latestUserAttributeTimestamp = 0;
        String latestUserAttributeKey = null;
        for (String key : userAttributeKeys) {
            long ts = -1;
            if (CacheKeys.isMediaUserAttributeKey(key)) {
                try {
                    // Skips the 4-character "mua-" prefix. Selection follows the user setting
                    // rules, except that the content is only test-read.
                    ts = Long.parseLong(key.substring(4));
                } catch (NumberFormatException _ex) {

                }
            }
            boolean eligible = ts >= latestUserAttributeTimestamp;
            if (eligible) {
                Result<FileContent> readResult = root.fileStore.read(key);
                if (readResult.success) {
                    if (latestUserAttributeKey != null) {
                        deleteFile(latestUserAttributeKey);
                    }
                    latestUserAttributeKey = key;
                    latestUserAttributeTimestamp = ts;
                    continue;
                }
            }
            deleteFile(key);
        }

        // list the latest omid js libs.
        Map<String, String> latestLibs = new HashMap<>();
        // Every readable library is kept here whatever its age; trimming to one happens later in
        // saveAndPrune.
        for (String key : omidJsKeys) {
            Result<FileContent> readResult = root.fileStore.read(key);
            if (readResult.success) {
                latestLibs.put(key, readResult.value.asString());
            } else {
                deleteFile(key);
            }
        }

        // Setting lastSaveTime to this time marks the load as the newest change until the next
        // putOmidJsLib.
        long now = clock.now();
        synchronized (lock) {
            for (String permanentKey : permanentKeys) {
                // An entry counts as complete only when its marker was listed.
                boolean done = successKeys.contains(CacheKeys.toSuccessKey(permanentKey));
                permanentEntries.put(permanentKey, createEntry(permanentKey, done));
            }
            for (String temporaryKey : temporaryKeys) {
                boolean done = successKeys.contains(CacheKeys.toSuccessKey(temporaryKey));
                temporaryEntries.put(temporaryKey, createEntry(temporaryKey, done));
            }
            userSetting = latestUserSetting;
            userSettingKey = latestUserSettingKey;
            omidJsLibs.putAll(latestLibs);
            lastSaveTime = now;
        }

        return Status.success();
    }

    // check the previous SDK version and return true if SDK version is changed, false otherwise.
    private Result<Boolean> getSdkUpdate(int sdkVer) {
        boolean sdkVersionExists;
        {
            Result<Boolean> r = root.fileStore.exists(CacheKeys.SDK_VERSION);
            if (r.success) {
                sdkVersionExists = r.value;
            } else {
                return Result.failure(r.error);
            }
        }
        if (!sdkVersionExists) {
            // SDK version doesn't exist -> SDK was updated.
            return Result.success(true);
        }

        // test read the version.
        Result<FileContent> r = root.fileStore.read(CacheKeys.SDK_VERSION);
        if (!r.success) {
            return Result.failure(r.error);
        }
        FileContent fileData = r.value;
        String storedVersion = fileData.asString();
        // The stored text must equal the decimal form of sdkVer exactly. Stored "12" against 12
        // means no update, while "13", or "12" followed by a newline, counts as an update and
        // causes a clear.
        boolean updated = !storedVersion.equals("" + sdkVer);
        return Result.success(updated);
    }

    /**
     * Deletes every listed file except user setting files, including the version file, which
     * initialize rewrites afterwards. Failed deletes are only logged, so the status still reports
     * success.
     */
    private Status clearPreviousCache() {
        Result<List<String>> r = root.fileStore.list();
        if (!r.success) {
            return Status.failure(r.error);
        }
        List<String> fileName = r.value;
        for (String key : fileName) {
            if (CacheKeys.getKeyType(key) != CacheKeys.KeyType.USER_SETTING) {
                deleteFile(key);
            }
        }
        return Status.success();
    }

    /**
     * Errors are logged rather than returned, so loops that call this carry on with their
     * remaining files.
     */
    public final void deleteFile(String key) {
        Result<Void> deleteResult = root.fileStore.delete(key);
        if (!deleteResult.success) {
            log.error(deleteResult.error);
        }
    }

    /**
     * The FileCache is bound to whatever handler ioThreadProvider returns at this moment. success
     * is true only when initialize saw the entry's marker; new entries get false.
     */
    public final FileCache createEntry(String key, boolean success) {
        CacheEntry file = new CacheEntry(root.fileStore, key, log, success);
        Handler ioThreadHandler = ioThreadProvider.get();
        return new FileCache(ioThreadHandler, file);
    }

    /**
     * Looks up or creates the entry under lock, so concurrent callers for the same resource
     * receive the same FileCache.
     */
    public FileCache getCacheEntry(Resource resource) {
        String cacheKey = CacheKeys.buildCacheKey(resource);
        Map<String, FileCache> entries = resource.permanent ? permanentEntries : temporaryEntries;
        synchronized (lock) {
            FileCache file = entries.get(cacheKey);
            if (file == null) {
                file = createEntry(cacheKey, false);
                entries.put(cacheKey, file);
            }
            return file;
        }
    }

    /**
     * Builds a new list under lock, so the caller can iterate it while entries change.
     */
    public List<String> listTemporaryKeys() {
        synchronized (lock) {
            List<String> l = new ArrayList<>();
            for (FileCache f: temporaryEntries.values()) {
                l.add(f.getKey());
            }
            return l;
        }
    }

    /**
     * Drops the in-memory temporary entry first, then deletes the resource file and then its
     * marker. If the resource delete fails, the marker is left in place and that error is
     * returned.
     */
    public Status deleteResource(String key) {
        Result<Void> result;
        synchronized (lock) {
            temporaryEntries.remove(key);
        }
        result = root.fileStore.delete(key);
        if (!result.success) {
            return Status.failure(result.error);
        }
        String successKey = CacheKeys.toSuccessKey(key);
        result = root.fileStore.delete(successKey);
        if (!result.success) {
            return Status.failure(result.error);
        }
        return Status.success();
    }

    /**
     * Names the new file after the current clock value and deletes the old file only after the
     * write succeeded and the key was swapped. A failed write keeps the old file and key.
     */
    public final void saveUserSetting(UserSetting userSetting) {
        long now = clock.now();
        String newKey = CacheKeys.buildUserSettingKey(now);
        {
            Result<Void> writeResult = root.fileStore.write(newKey, userSetting.toString().getBytes());
            if (!writeResult.success) {
                log.error("fail to save user setting with error " + writeResult.error.getDescription());
                return;
            }
        }
        String oldKey = null;
        synchronized (lock) {
            oldKey = userSettingKey;
            userSettingKey = newKey;
        }
        // Two saves at the same clock value produce the same name, so the write overwrote that
        // file and it must not be deleted.
        if (oldKey != null && !oldKey.equals(newKey)) {
            deleteFile(oldKey);
        }
    }

    /**
     * getUserSetting sees the new value at once. Saving runs later on the IO handler, and when no
     * handler is available it is skipped with a logged error.
     */
    public void setUserSetting(UserSetting userSetting) {
        synchronized (lock) {
            this.userSetting = userSetting;
        }
        Handler h = ioThreadProvider.get();
        if (h == null) {
            log.error("fail to get IO thread handler");
        } else {
            h.post(new Runnable() {
                @Override
                public void run() {
                    saveUserSetting(userSetting);
                }
            });
        }
    }

    public UserSetting getUserSetting() {
        synchronized (lock) {
            return userSetting;
        }
    }

    /**
     * Returns null when nothing is cached for that id. The key is built like the file names that
     * initialize loads, so lookups match stored files.
     */
    public String getOmidJsLib(String resourceLibId) {
        String key = CacheKeys.buildOmidJsKey(resourceLibId);
        synchronized (lock) {
            return omidJsLibs.get(key);
        }
    }

    /**
     * A key already present keeps its old library and nothing is saved. Otherwise memory and
     * lastSaveTime change at once and the write is posted with this call's time.
     */
    public void putOmidJsLib(String resourceLibId, String lib) {
        final String key = CacheKeys.buildOmidJsKey(resourceLibId);
        final long now = clock.now();
        synchronized (lock) {
            if (omidJsLibs.containsKey(key)) {
                return;
            }
            omidJsLibs.put(key, lib);
            lastSaveTime = now;
        }
        ioThreadProvider.get().post(new Runnable() {
            @Override
            public void run() {
                // save the js library and prune the cached ones.
                saveAndPrune(key, lib, now);
            }
        });
    }

    /**
     * Example: putOmidJsLib stores A at time 10 and B at time 20, so lastSaveTime becomes 20. A's
     * task writes A, sees 20 != 10 and removes only A. B's task sees 20 == 20 and removes every
     * other key, so only B remains in the map and on disk. If the write fails, nothing is pruned.
     */
    public final void saveAndPrune(String key, String data, long saveTime) {
        Result<Void> r = root.fileStore.write(key, data.getBytes());
        if (!r.success) {
            log.error(r.error);
            return;
        }
        List<String> filesToDelete = new ArrayList<>();
        synchronized (lock) {
            if (lastSaveTime == saveTime) { // no newer save: prune everything except this key.
                for (String k : omidJsLibs.keySet()) {
                    if (!k.equals(key)) {
                        filesToDelete.add(k);
                    }
                }
            } else { // a newer save happened: prune only the key that we just saved.
                filesToDelete.add(key);
            }
            // delete the items from the map as well.
            for (String k : filesToDelete) {
                omidJsLibs.remove(k);
            }
        }
        for (String fn : filesToDelete) {
            deleteFile(fn);
        }
    }
}
