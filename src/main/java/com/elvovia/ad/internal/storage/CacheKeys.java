/*
 * Builds and classifies the flat file names used in the cache directory. A resource's prefix
 * depends on whether it is permanent, and its success marker appends a fixed suffix to the
 * resource name. User settings, media user attribute entries and OMID JS libraries each have their
 * own prefix. getKeyType reverses these rules when startup sorts the listed files, so a prefix
 * change must be made in both the builders and the classifier.
 */
package com.elvovia.ad.internal.storage;

import com.elvovia.ad.internal.KeyEncoder;
import com.elvovia.ad.internal.ad.Resource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CacheKeys {
    public static final Pattern EXTENSION_PATTERN = Pattern.compile("(\\.\\w+)$");

    public enum KeyType {
        UNKNOWN,
        SDK_VERSION,
        PERMANENT_RESOURCE,
        TEMPORARY_RESOURCE,
        SUCCESS,
        USER_SETTING,
        MEDIA_USER_ATTRIBUTE_HASH,
        OMID_JS_LIB,
    }

    /**
     * Example: a permanent resource whose url ends in "/clip.mp4" yields "res-5." plus the encoded
     * url plus ".mp4". A url that does not end in a dot followed by word characters gets no
     * extension. When KeyEncoder.encode returns null, every character outside ASCII letters and
     * digits becomes an underscore.
     */
    public static String buildCacheKey(Resource resource) {
        String folder = resource.permanent ? "res-5." : "res-6.";
        String file;
        // use the encoded key, or fall back to replacing non-alphanumeric characters.
        String keyName = resource.url;
        String enc = KeyEncoder.encode(keyName);
        if (enc != null) {
            file = enc;
        } else {
            file = keyName.replaceAll("[^a-zA-Z0-9]", "_");
        }
        Matcher m = EXTENSION_PATTERN.matcher(keyName);
        String extension = m.find() ? m.group(1) : "";
        return folder + file + extension;
    }

    public static String buildUserSettingKey(long timestamp) {
        return "us-" + timestamp;
    }

    public static String buildOmidJsKey(String key) {
        return "omidjs-" + KeyEncoder.encode(key);
    }

    // success marker
    private static final String successSuffix = ".success";
    // user settings
    private static final String userSettingPrefix = "us-";
    // media user attribute
    private static final String mediaUserAttributePrefix = "mua-";
    // OMID_JS
    private static final String omidJsPrefix = "omidjs-";
    // SDK version
    public static final String SDK_VERSION = "sdk.version";

    /**
     * Precondition: the key ends with the success suffix, because the method simply cuts off as
     * many trailing characters as that suffix has, which is 8.
     */
    public static String stripSuccessSuffix(String successKey) {
        return successKey.substring(0, successKey.length() - successSuffix.length());
    }

    public static String toSuccessKey(String key) {
        return key + successSuffix;
    }

    /**
     * Order matters here. The exact version file name is tested first and then the success suffix,
     * so a marker such as "res-5.x.success" is classed as SUCCESS and not as a resource. Any name
     * that matches no rule is UNKNOWN, and initialize deletes those files.
     */
    public static KeyType getKeyType(String fileName) {
        if (fileName.equals(SDK_VERSION)) {
            return KeyType.SDK_VERSION;
        } else if (fileName.endsWith(successSuffix)) {
            return KeyType.SUCCESS;
        } else if (fileName.startsWith("res-5.") && !fileName.endsWith(".success")) {
            return KeyType.PERMANENT_RESOURCE;
        } else if (fileName.startsWith("res-6.") && !fileName.endsWith(".success")) {
            return KeyType.TEMPORARY_RESOURCE;
        } else if (fileName.startsWith(omidJsPrefix)) {
            return KeyType.OMID_JS_LIB;
        } else if (fileName.startsWith(userSettingPrefix)) {
            return KeyType.USER_SETTING;
        } else if (fileName.startsWith(mediaUserAttributePrefix)) {
            return KeyType.MEDIA_USER_ATTRIBUTE_HASH;
        }

        // unknown files.
        return KeyType.UNKNOWN;
    }

    /**
     * These use the same prefixes as getKeyType, and initialize skips exactly the prefix length (4
     * or 3 characters) before parsing a timestamp.
     */
    public static boolean isMediaUserAttributeKey(String key) {
        return key.startsWith(mediaUserAttributePrefix);
    }

    public static boolean isUserSettingKey(String key) {
        return key.startsWith(userSettingPrefix);
    }
}
