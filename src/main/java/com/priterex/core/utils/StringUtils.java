/*
 * String helpers used around the bridge. They cover an emptiness test that also treats the text
 * "null" as empty, JSON array parsing into a String array, and Base64 encoding and decoding with
 * UTF-8 text. Parsing reuses the emptiness test and reports failures through Logger.logError. So a
 * parse error returns null and reaches Unity only when debug logging is on.
 */
package com.priterex.core.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

public class StringUtils {

    /**
     * Returns null for empty input or on a parse error; a partly filled array is discarded in that
     * case.
     */
    public static String[] parseJsonArray(String jsonString) {
        if(isNullOrEmpty(jsonString)){
            return null;
        }
        String[] stringArray = null;
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            stringArray = new String[jsonArray.length()];
            // Each element is read with getString, so the array length always equals the JSON
            // array's length.
            for (int i = 0; i < stringArray.length; i++) {
                stringArray[i] = jsonArray.getString(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logError("NativePlugins.StringUtility", "Error in parsing jsonString "+jsonString);
            stringArray = null;

        }
        return stringArray;
    }

    public static String decodeBase64(String input) {
        // Base64.DEFAULT accepts line breaks in the input; malformed input makes Base64.decode
        // throw IllegalArgumentException, which is not caught here.
        byte[] decoded = Base64.decode(input, Base64.DEFAULT);
        String decodedString = "";
        try {
            decodedString =  new String(decoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decodedString;

    }

    public static String encodeBase64(String input) {
        // DEFAULT mode wraps output lines and ends with a newline, so results are not single-line;
        // getBytes uses the platform charset.
        byte[] encodedString = Base64.encode(input.getBytes(), Base64.DEFAULT);
        String codedString = "";
        try {
            codedString = new String(encodedString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return codedString;
    }

    public static boolean isNullOrEmpty(String string){
        // For example, null, "" and "null" give true, while " " gives false.
        return string==null || string.equals("") || string.equals("null");
    }
}
