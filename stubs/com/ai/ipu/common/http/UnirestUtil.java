package com.ai.ipu.common.http;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.util.Map;

/**
 * Stand-in for the maker's HTTP helpers, on Unirest.
 */
public class UnirestUtil {

    private UnirestUtil() {
    }

    /**
     * Sends an asynchronous POST with the params as form fields (none when null). Synchronized:
     * Unirest's first asynchronous requests, made at once, race to start its monitor thread.
     */
    public static synchronized void requestByPostAsync(String url, Map<String, Object> params, Callback<String> callback) {
        HttpRequestWithBody request = Unirest.post(url);
        if (params == null) {
            request.asStringAsync(callback);
        } else {
            request.fields(params).asStringAsync(callback);
        }
    }
}
