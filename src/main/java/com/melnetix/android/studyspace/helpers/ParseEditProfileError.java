/*
 * Builds a message from a failed profile-edit response, with a localized label before each current
 * password, password and zip code error, and each piece ending in "; ". Returns null when none of
 * those keys is present.
 */
package com.melnetix.android.studyspace.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.melnetix.android.studyspace.R;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseEditProfileError {

    /**
     * A field rather than a local, so a later call on the same instance appends password or zip
     * code errors to the previous message unless a current_password error overwrites it first.
     */
    private String errorMessage;
    private Context context;

    public ParseEditProfileError(Context context) {
        this.context = context;
    }

    public String parseVolleyError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            JSONObject jsonObject = new JSONObject(json);
            JSONObject errors = jsonObject.getJSONObject("error");
            if (errors.has("current_password")) {
                JSONArray arrayCurrentPass = errors.getJSONArray("current_password");
                errorMessage = context.getString(R.string.current_pass_error)+
                        " "+arrayCurrentPass.optString(0)+"; ";
            }
            if (errors.has("password")) {
                JSONArray arrayNewPass = errors.getJSONArray("password");
                if (errorMessage == null) {
                    errorMessage = "";
                }

                // The first entry is labelled as the new password and any later ones as the
                // confirmation; two entries a and b give "<new label> a; <confirm label> b; ".
                for (int i=0; i<arrayNewPass.length(); i++) {
                    if (i == 0) {
                        errorMessage +=  context.getString(R.string.new_pass_error)+" ";
                    } else {
                        errorMessage +=  context.getString(R.string.confirm_password)+" ";
                    }
                    errorMessage += arrayNewPass.optString(i)+"; ";
                }
            }
            if (errors.has("address.zipcode")) {
                JSONArray arrayZipCode = errors.getJSONArray("address.zipcode");
                // isEmpty treats both null and "" as no message yet.
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = context.getString(R.string.postal_code)+" "+ arrayZipCode.optString(0)+"; ";
                } else {
                    errorMessage +=  context.getString(R.string.postal_code)+" "+ arrayZipCode.optString(0)+"; ";
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // A missing response replaces anything built so far with the unknown-error string.
            errorMessage = context.getString(R.string.error_unknown);
        }
        return errorMessage;
    }
}
