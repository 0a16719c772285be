/*
 * Probes a push server by sending an asynchronous POST with no body to the URL. Any completed
 * response, whatever its status, counts as success and passes on the body text; a request error is
 * reported as a failure.
 */
package com.ai.ipu.push.mgmt.detect.impl;

import com.ai.ipu.common.http.UnirestUtil;
import com.ai.ipu.push.mgmt.detect.IServerDetector;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

public class HttpDetector implements IServerDetector<String> {

    @Override
    public void detect(String url, final DetectorCallback callback) {
        UnirestUtil.requestByPostAsync(url, null, new Callback<String>() {

            @Override
            public void completed(HttpResponse<String> response) {
                String result = response.getBody().toString();
                callback.successed(result);
            }

            @Override
            public void failed(UnirestException e) {
                callback.failed(e);
            }

            // A cancelled request calls neither callback, so the caller never hears about that
            // probe.
            @Override
            public void cancelled() {
            }
        });
    }
}
