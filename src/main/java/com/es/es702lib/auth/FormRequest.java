/*
 * Sends a Volley POST whose form fields come from a map of any values, each turned into text, and
 * hands the response body, decoded as UTF-8, to a listener. Volley calls getParams when it builds
 * the body, then parseNetworkResponse, then deliverResponse with the parsed string.
 */
package com.es.es702lib.auth;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the params as a form and hands the response body, as text, to the listener.
 */
public class FormRequest extends Request<String> {
    private final Map<String, Object> params;
    private final Response.Listener listener;

    public FormRequest(String url, Map<String, Object> params, Response.Listener listener,
                       Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> form = new HashMap<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // String.valueOf turns a null value into the text "null" rather than dropping the key,
            // and numbers or booleans into their toString form.
            form.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return form;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Always decodes as UTF-8, whatever charset the response headers name.
        String body = new String(response.data, StandardCharsets.UTF_8);
        // The cache headers are parsed so that Volley's cache can keep this response.
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void deliverResponse(String response) {
        // The listener is a raw Response.Listener, so this call is unchecked and the warning is
        // suppressed.
        listener.onResponse(response);
    }
}
