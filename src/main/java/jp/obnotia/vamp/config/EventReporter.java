/*
 * Uses one shared instance. report waits for the remote config, then builds a GET URL from the
 * event URL and the report's parameters and hands an HttpRequest to TaskExecutor; nothing is
 * returned, and failures are only logged.
 */
package jp.obnotia.vamp.config;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends event reports, fire and forget, as GET requests to the event URL of the remote config.
 */
public class EventReporter {
    static final String EVENT_URL_KEY = "event_url";

    private static final EventReporter instance = new EventReporter();

    public static EventReporter getInstance() {
        return instance;
    }

    public void report(final Context context, final EventReport report) {
        CloudConfig.getInstance().requestConfig(context, isSuccess -> {
            // A failed config fetch leaves the URL empty, so the check below drops the report.
            String eventUrl = isSuccess ? CloudConfig.getValue(context, EVENT_URL_KEY) : "";
            if (eventUrl.isEmpty()) {
                Logger.warn("No event URL; report dropped.");
                return;
            }
            StringBuilder url = new StringBuilder(eventUrl);
            // Uses & when the event URL already has a query and ? otherwise, then & for every
            // later parameter. E.g. ".../ev" with a=1 and b="x y" gives ".../ev?a=1&b=x+y" in the
            // map's order. Only the values are encoded.
            char separator = eventUrl.contains("?") ? '&' : '?';
            try {
                for (Map.Entry<String, String> parameter : report.toParameters().entrySet()) {
                    url.append(separator).append(parameter.getKey()).append('=')
                            .append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
                    separator = '&';
                }
            } catch (UnsupportedEncodingException e) {
                // The whole report is dropped rather than sent half built.
                Logger.error("Report not encoded.", e);
                return;
            }
            // Success and cancellation are ignored.
            TaskExecutor.execute(new HttpRequest(url.toString(), new HttpRequest.ResponseListener() {
                @Override
                public void onSuccess(int statusCode, String body) {
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onError(Exception e, int statusCode, String body) {
                    Logger.warn("Report not sent.", e);
                }
            }));
        });
    }
}
