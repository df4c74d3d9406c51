/*
 * Sends one blocking request per call over HttpURLConnection and reports the outcome as a Result
 * instead of throwing. The one-argument send is a GET with no body. The three-argument form writes
 * an optional UTF-8 body and reads the status. For statuses below 400 it also reads the whole
 * response body as UTF-8 text. I/O and runtime exceptions become an AdException with
 * HTTP_CLIENT_REQUEST_FAILED and the URL as its message.
 */
package com.elvovia.ad.internal.http;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.util.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP for worker threads. Any HTTP status is a success, with no body from 400 on; only a
 * request that could not be made is a failure.
 */
public class HttpClient {
    public Result<HttpResponse> send(String url) {
        return send(url, "GET", null);
    }

    public Result<HttpResponse> send(String url, String method, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                // doOutput must be set before getOutputStream, or HttpURLConnection refuses to
                // hand out an output stream.
                connection.setDoOutput(true);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int statusCode = connection.getResponseCode();
            // For example, status 404 yields a success whose body() is null, while 200 yields the
            // response text.
            return Result.success(new HttpResponse(statusCode, statusCode < 400 ? readAll(connection.getInputStream()) : null));
        } catch (IOException | RuntimeException e) {
            return Result.failure(new AdException(ErrorCode.HTTP_CLIENT_REQUEST_FAILED, url, e));
        } finally {
            if (connection != null) {
                // Runs on every path, failures included, so the connection is released however the
                // request ends.
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream is) throws IOException {
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
