/*
 * Extracts a user-facing message from a failed account-creation response, reporting only the first
 * email error; every other case gives an empty string.
 */
package com.melnetix.android.studyspace.helpers;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseCreateAccountError {

    public String parseError(VolleyError error) {
        // When no response arrived, for example on a timeout, networkResponse is null; the
        // resulting NullPointerException is caught and "" is returned.
        NetworkResponse response = error.networkResponse;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject jsonObject = new JSONObject(json);
            JSONObject errors = jsonObject.getJSONObject("error");
            if (errors.has("email")) {
                JSONArray array = errors.getJSONArray("email");
                // For example, {"error":{"email":["is invalid"]}} gives "Email is invalid".
                return "Email " + array.optString(0);
            } else {
                return "";
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return "";
    }
}
