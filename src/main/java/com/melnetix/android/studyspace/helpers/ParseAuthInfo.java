/*
 * Turns a login or account JSON reply into a UserInfo. When the reply carries a token, it also
 * saves the token, id and confirmation fields to PreferenceHelper, where
 * MultipartRequest.getHeaders reads the token. A missing or non-object user field yields an empty
 * UserInfo.
 */
package com.melnetix.android.studyspace.helpers;

import android.text.TextUtils;

import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiConstants;
import com.melnetix.android.studyspace.objects.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseAuthInfo implements StudySpaceApiConstants {

    public UserInfo parseJson(JSONObject jsonObject) {
        UserInfo userInfo = new UserInfo();
        try {
            JSONObject user = jsonObject.getJSONObject("user");

            // optString gives the text "null" for a JSON null and "" for a missing key. So a null
            // token skips everything, while a missing token passes and "" is stored as the token.
            if (!user.optString("authentication_token").equals("null")) {
                // These six fields are copied as they come, so a JSON null arrives as the text
                // null; the fields below skip it.
                userInfo.setFirstName(user.optString("first_name"));
                userInfo.setLastName(user.optString("last_name"));
                userInfo.setEmail(user.optString("email"));
                userInfo.setGender(user.optString("gender"));
                userInfo.setAvatarLink(user.optString("link_to_avatar"));
                userInfo.setCountry(user.optString("country"));
                if (!user.optString("city").equals("null")) {
                    userInfo.setCity(user.optString("city"));
                }
                if (!user.optString("state").equals("null")) {
                    userInfo.setStateProvince(user.optString("state"));
                }
                if (!user.optString("zipcode").equals("null") && !user.optString("zipcode").equals("")) {
                    // Kept as text, so leading zeros and letters stay as the server sent them.
                    userInfo.setPostalCode(user.optString("zipcode"));
                }
                if (!user.optString("address1").equals("null")) {
                    userInfo.setAddress(user.optString("address1"));
                }
                userInfo.setUserId(user.optString("id"));

                String phone = user.optString("phone");
                // Phone must be neither empty nor the text null.
                if (!TextUtils.isEmpty(phone) && !phone.equals("null")) {
                    userInfo.setPhone(user.optString("phone"));
                }
                PreferenceHelper.setAccessToken(user.optString("authentication_token"));
                PreferenceHelper.setUserId(user.optString("id"));
                PreferenceHelper.setConfirmToken(user.optString("confirmation_token"));
                PreferenceHelper.setConfirmedAt(user.optString("confirmed_at"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userInfo;
    }



}
