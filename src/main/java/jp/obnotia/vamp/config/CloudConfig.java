/*
 * Fetches a remote JSON configuration over HTTP, caches it under a fixed URL key, and reads single
 * string values from that cached copy. requestConfig reports through its callback: true when the
 * cache is already valid or a fresh download was cached, false otherwise. Each failed attempt
 * stores its time both in the instance and in SharedPreferences under "failed_date". That value is
 * read back once per instance, so no request is sent until the CacheInitializer retry interval has
 * passed. getValue and isCacheValid are static and only read the cache.
 */
package jp.obnotia.vamp.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import jp.obnotia.vamp.JsonParser;
import jp.obnotia.vamp.common.cache.CacheEntry;
import jp.obnotia.vamp.common.cache.CacheManager;
import jp.obnotia.vamp.common.text.StringChecker;
import jp.obnotia.vamp.player.core.CacheInitializer;

public final class CloudConfig {
	/**
	 * Supplies the retry interval; if it is null, failed requests are never throttled.
	 */
	private CacheInitializer retryPolicy = CacheInitializer.getInstance();

	/**
	 * Epoch milliseconds of the last failure; 0 means none is known, so the first delta is large
	 * and the request proceeds.
	 */
	private long lastFailedTime = 0;

	/**
	 * Makes the stored failure time load from SharedPreferences only on the first requestConfig
	 * call of this instance.
	 */
	private boolean restored = false;

    /**
     * Returns "" for an empty key, and also when the cache entry is missing, its data is not valid
     * JSON, or the key is absent, because any exception lands in the catch.
     */
    public static String getValue(final Context context, final String key) {
        if (StringChecker.isEmpty(key)) {
            return "";
        }

        String result = "";

        try {
            final String json = CacheManager.getInstance(context).get("https://cdn.example/gcplog.json").data.toString();
            final JSONObject jsonObject = JsonParser.toJsonObject(json);
            result = jsonObject.getString(key);
        } catch (final Exception e) {
            return result;
        }

        return result;
    }

	public interface ResultCallback {
		void onResult(final boolean isSuccess);
	}

	/**
	 * Created eagerly, and getInstance always returns this one object, so the throttling state is
	 * shared by all callers.
	 */
	private static CloudConfig instance = new CloudConfig();

	public static CloudConfig getInstance() {
		return instance;
	}

	/**
	 * Any exception from the cache lookup, such as a missing entry, yields false.
	 */
	public static boolean isCacheValid(final Context context) {
	    boolean isCacheValid = false;
        try {
            isCacheValid = CacheManager.getInstance(context).get("https://cdn.example/gcplog.json").isValid();
        } catch (final Exception e) {
            // treated as an invalid cache
        }
		return isCacheValid;
	}
	
	public void requestConfig(final Context context, final ResultCallback callback) {
		if (context == null) {
			Logger.debug();
			callback.onResult(false);
			return;
		}

		if (!this.restored) {
			final SharedPreferences pref = context.getSharedPreferences("jp.obnotia.vamp.CloudConfiguration", Context.MODE_PRIVATE);
		
			if (pref != null) {
				this.lastFailedTime = pref.getLong("failed_date", 0);
			}

			this.restored = true;
		}
		
		// A valid cache answers at once with no network call.
		if (isCacheValid(context)) {
			callback.onResult(true);
			return;
		} else {
			final long now = System.currentTimeMillis();
			// Example: failed at 1000, now 4000, interval 5000, so delta 3000 is below 5000; the
			// request is skipped and the log shows 2000 ms remaining.
			final long delta = now - this.lastFailedTime;
			boolean shouldTryRequest = true;
			
			// After a failure, no new request is made until the retry interval has passed
			if (retryPolicy != null) {
				final long interval = retryPolicy.getRetryInterval();
			
				if (delta < interval) {
					Logger.debug("previous request failed. next request will be executed in "
							+ (retryPolicy.getRetryInterval() - delta) + " ms.");
					
					shouldTryRequest = false;
				}
			}
			
			if (!shouldTryRequest) {
				callback.onResult(false);
				return;
			}

			// Lets the anonymous listener update this instance's failure time.
			final CloudConfig cloudConfig = this;
			final HttpRequest.ResponseListener listener = new HttpRequest.ResponseListener() {

				@Override
				public void onCancelled() {
					if (callback != null) {
						callback.onResult(false);
					}

					// Persisted so the throttle still applies after the process restarts; apply
					// writes in the background.
					cloudConfig.lastFailedTime = System.currentTimeMillis();
	                
					final SharedPreferences pref = context.getSharedPreferences("jp.obnotia.vamp.CloudConfiguration", Context.MODE_PRIVATE);
					final SharedPreferences.Editor editor = pref.edit();
	            
					if (editor != null) {
						editor.putLong("failed_date", cloudConfig.lastFailedTime);
						editor.apply();
					}
				}
				
				@Override
				public void onError(final Exception e, final int responseCode, final String content) {
					Logger.debug("responseCode:" + responseCode);

					if (callback != null) {
						callback.onResult(false);
					}

					cloudConfig.lastFailedTime = System.currentTimeMillis();
	                
					final SharedPreferences pref = context.getSharedPreferences("jp.obnotia.vamp.CloudConfiguration", Context.MODE_PRIVATE);
					final SharedPreferences.Editor editor = pref.edit();
	            
					if (editor != null) {
						editor.putLong("failed_date", cloudConfig.lastFailedTime);
						editor.apply();
					}
				}

				@Override
				public void onSuccess(final int responseCode, final String content) {
				    // A non-200 code or an empty body falls through to the shared failure path
				    // below.
				    if (responseCode != HttpURLConnection.HTTP_OK) {
				        Logger.debug("response code is not 200. " + responseCode);
				    } else if (content != null && content.length() > 0) {
				        boolean isSucceeded = true;

					    try {
					        // Stored under the same key that getValue and isCacheValid read.
					        final CacheEntry entry = new CacheEntry(content, 2592000);
					        CacheManager.getInstance(context).put(entry, "https://cdn.example/gcplog.json");
					    } catch (final Exception e) {
					        isSucceeded = false;

					        Logger.debug("cacheFailed:" + e.getMessage());
					    }

					    if (isSucceeded) {
					        if (callback != null) {
					            callback.onResult(true);
					        }

					        // Returning here skips recording a failure.
					        return;
					    }


				    }

				    // Reached on a non-200 code, an empty body, or a failed cache write.
				    Logger.debug();

				    if (callback != null) {
				        callback.onResult(false);
				    }

				    cloudConfig.lastFailedTime = System.currentTimeMillis();

				    final SharedPreferences pref = context.getSharedPreferences("jp.obnotia.vamp.CloudConfiguration", Context.MODE_PRIVATE);
	                final SharedPreferences.Editor editor = pref.edit();

	                if (editor != null) {
	                    editor.putLong("failed_date", cloudConfig.lastFailedTime);
	                    editor.apply();
	                }
	            }

			};
			
			TaskExecutor.execute(new HttpRequest("https://cdn.example/gcplog.json", listener));
		}
	}
}
