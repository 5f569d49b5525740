/*
 * Joins the error array of a failed organization request into one sentence for display.
 */
package com.melnetix.android.studyspace.helpers;

import android.content.Context;

import com.melnetix.android.studyspace.R;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseCreateOrgError {

    private Context context;

    public ParseCreateOrgError(Context context) {
        this.context = context;
    }

    public String parseError(VolleyError error) {

        NetworkResponse response = error.networkResponse;
        // Stays null on a charset or JSON failure; only a missing response yields the localized
        // generic error.
        String res = null;
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            JSONObject jsonObject = new JSONObject(json);
            // Unlike the profile and account parsers, error must be an array here, not an object.
            JSONArray errors = jsonObject.getJSONArray("error");

            StringBuilder builder = new StringBuilder();
            // Items are separated by ", " and the last one gets a period. For example, ["Name is
            // blank","Email is taken"] gives "Name is blank, Email is taken.", and an empty array
            // gives "".
            for (int i = 0; i < errors.length(); i++) {
                builder.append(errors.opt(i));
                if (i != errors.length() - 1) {
                    builder.append(", ");
                } else {
                    builder.append(".");
                }
            }
            res = builder.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            res = context.getString(R.string.error);
        }

        return res;
    }

}
