/*
 * Builds the Graph API request declared in FacebookApi through one lazily created shared instance.
 * getUserEmail puts the wanted fields and the access token into an insertion-ordered map,
 * getRequest turns that map into a query string after the base URL and user id, and the URL is
 * wrapped in a VolleyJsonRequest tagged RequestValue.String. The request is only built here;
 * nothing in this class adds it to a queue.
 */
package com.melnetix.android.studyspace.api.facebook;

import com.melnetix.android.studyspace.api.studyspace.RequestValue;
import com.melnetix.android.studyspace.helpers.VolleyJsonRequest;
import com.android.volley.Response;

import java.util.LinkedHashMap;

public class FacebookApiProvider implements FacebookApi {
    private static FacebookApiProvider facebookApiProvider;

    private FacebookApiProvider() {
    }

    public static FacebookApiProvider getInstance() {
        if (facebookApiProvider == null) {
            facebookApiProvider = new FacebookApiProvider();
        }
        return facebookApiProvider;
    }

    @Override
    public VolleyJsonRequest getUserEmail(String facebookId, String fbToken, Response.Listener listener, Response.ErrorListener errorListener) {
        // LinkedHashMap keeps insertion order, so fields always comes before access_token in the
        // URL.
        LinkedHashMap<String, String> requestData = new LinkedHashMap<>();
        requestData.put("fields", "email,gender,first_name,last_name");
        requestData.put("access_token", fbToken);
        String requestPath = getRequest(requestData, facebookId);
        return new VolleyJsonRequest<>(requestPath, String.class, RequestValue.String, listener, errorListener);
    }

    private String getRequest(LinkedHashMap<String, String> requestData, String facebookId) {
        StringBuilder request = new StringBuilder(FacebookApiConstants.GRAPH_API_URL + facebookId);
        boolean first = true;
        for (String requestParamName : requestData.keySet()) {
            String requestParamValue = requestData.get(requestParamName);
            request.append(first ? "?" : "&");
            first = false;
            // Names and values are appended as given, with no encoding step.
            request.append(requestParamName).append("=").append(requestParamValue);
        }
        return request.toString();
    }
}
