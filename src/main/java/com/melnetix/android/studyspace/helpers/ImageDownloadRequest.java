/*
 * Volley GET request that downloads a resource at low priority and hands the raw body bytes,
 * unmodified, to the listener. Parsing wraps the body with cache metadata taken from the response
 * headers. A missing body, or an OutOfMemoryError during parsing, becomes a ParseError for the
 * error listener.
 */
package com.melnetix.android.studyspace.helpers;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

public class ImageDownloadRequest extends Request<byte[]> {

    private static final int IMAGE_MAX_RETRIES = 2;
    private static final float IMAGE_BACKOFF_MULT = 2f;
    private static final int IMAGE_TIMEOUT_MS = 1000;

    private final Response.Listener<byte[]> mListener;
    // Global lock so that only one thread parses a response at a time.
    private static final Object sDecodeLock = new Object();

    public ImageDownloadRequest(String requestUrl, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, requestUrl, errorListener);
        // With Volley's default policy, each failure grows the timeout by itself times the
        // multiplier: 1000 ms, then 3000 ms, then 9000 ms, for at most three attempts.
        setRetryPolicy(new DefaultRetryPolicy(IMAGE_TIMEOUT_MS, IMAGE_MAX_RETRIES, IMAGE_BACKOFF_MULT));
        mListener = listener;
    }

    @Override
    public Priority getPriority() {
        // LOW lets the request queue dispatch pending requests of higher priority first.
        return Priority.LOW;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Serialize all parsing on a global lock.
        synchronized (sDecodeLock) {
            Response<byte[]> result;
            try {
                result = doParse(response);
            } catch (OutOfMemoryError e) {
                VolleyLog.e("Caught OOM for %d byte image, url=%s", response.data.length, getUrl());
                result = Response.error(new ParseError(e));
            }
            return result;
        }
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }

    private Response<byte[]> doParse(NetworkResponse response) {
        byte[] data = response.data;
        Response<byte[]> result;
        if (data == null) {
            result = Response.error(new ParseError(response));
        } else {
            result = Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
        }
        return result;
    }
}
