package com.elvovia.ad.internal.http;

/**
 * statusCode is whatever the server sent; HttpClient leaves body null from 400 on.
 */
public class HttpResponse {
    public final int statusCode;
    private final String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    /**
     * Null when the response had no body.
     */
    public String body() {
        return body;
    }
}
