/*
 * Declares a call that returns a VolleyJsonRequest for a Facebook user's data, given that user's
 * id, an access token and the caller's success and error listeners.
 */
package com.melnetix.android.studyspace.api.facebook;

import com.melnetix.android.studyspace.helpers.VolleyJsonRequest;
import com.android.volley.Response;

public interface FacebookApi {
    VolleyJsonRequest getUserEmail(String facebookId, String fbToken, Response.Listener listener, Response.ErrorListener errorListener);
}
