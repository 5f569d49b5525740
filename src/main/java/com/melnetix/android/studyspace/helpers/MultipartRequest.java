/*
 * Volley request that sends form fields and an optional picture as a multipart body for one of
 * three endpoints chosen by type, and parses the JSON reply into the object chosen by
 * requestValue. The body is built once, in the constructor, into entity. getBodyContentType and
 * getBody both read that same entity, so the boundary in the header matches the body. Every
 * request carries the access token that ParseAuthInfo saves. A reply of an unhandled kind, or bad
 * JSON, yields null.
 */
package com.melnetix.android.studyspace.helpers;

import android.text.TextUtils;
import android.util.Log;

import com.melnetix.android.studyspace.api.studyspace.RequestValue;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiConstants;
import com.melnetix.android.studyspace.objects.GroupDetailsCollection;
import com.melnetix.android.studyspace.objects.OrganizationDetailsCollection;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.socialize.apache.http.entity.mime.MultipartEntity;
import com.socialize.apache.http.entity.mime.content.FileBody;
import com.socialize.apache.http.entity.mime.content.StringBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipartRequest<T> extends Request<T> implements StudySpaceApiConstants {
    private final Response.Listener<T> listener;
    private final Class<T> clazz;
    private Map<String, String> mParams;
    private File file;
    /**
     * Filled once by buildMultipartEntity; a type that matches no branch leaves it with no parts.
     */
    private MultipartEntity entity = new MultipartEntity();
    Response.ErrorListener errorListener;
    /**
     * Selects the reply parser in parseNetworkResponse.
     */
    private RequestValue requestValue;
    /**
     * Endpoint key; only "/users.json", "/groups/" and "/organizations/" produce parts.
     */
    private String type;


    public MultipartRequest(int method, String type, String url,
                            Class<T> clazz, RequestValue requestValue, Map<String, String> params, File file,
                            Response.Listener listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mParams = params;
        this.file = file;
        this.listener = listener;
        this.type = type;
        this.errorListener = errorListener;
        // Only mParams, file and type are read while building, so these must be assigned before
        // this call.
        buildMultipartEntity();
        this.clazz = clazz;
        this.requestValue = requestValue;

    }

    /**
     * Same as the other constructor, with the method fixed to PUT.
     */
    public MultipartRequest(String type, String url, Class<T> clazz,
                            RequestValue requestValue, Map<String, String> params, File file,
                            Response.Listener listener,
                            Response.ErrorListener errorListener) {
        super(Method.PUT, url, errorListener);
        mParams = params;
        this.file = file;
        this.listener = listener;
        this.errorListener = errorListener;
        this.type = type;
        buildMultipartEntity();
        this.clazz = clazz;
        this.requestValue = requestValue;
    }

    /**
     * Adds the parts for the endpoint named by type. file must be non-null, since each branch
     * calls canRead on it; an unreadable file is simply left out, so the form is still sent
     * without a picture.
     */
    private void buildMultipartEntity() {
        try {
            // The comparison is exact, so for example "/groups" without the trailing slash matches
            // no branch.
            if (type.equals("/users.json")) {
                if (file.canRead()) {
                    entity.addPart("userpic", new FileBody(file));
                }
                // These four user fields are always added, whatever their values; the ones below
                // are added only when non-empty.
                entity.addPart("user[first_name]", new StringBody(mParams.get("first_name")));
                entity.addPart("user[last_name]", new StringBody(mParams.get("last_name")));
                entity.addPart("user[email_confirmation]", new StringBody(mParams.get("email_confirmation")));
                entity.addPart("user[email]", new StringBody(mParams.get("email")));
                String phone = mParams.get("phone");
                // Empty or missing optional values are left out of the form.
                if (!TextUtils.isEmpty(phone)) {
                    entity.addPart("user[phone]", new StringBody(phone));
                }
                String country = mParams.get("address_attributes[country]");
                if (!TextUtils.isEmpty(country)) {
                    entity.addPart("user[address_attributes[country]]", new StringBody(country));
                }
                String zip = mParams.get("address_attributes[zipcode]");
                if (!TextUtils.isEmpty(zip)) {
                    entity.addPart("user[address_attributes[zipcode]]", new StringBody(zip));
                }
                String address = mParams.get("address_attributes[address1]");
                if (!TextUtils.isEmpty(address)) {
                    entity.addPart("user[address_attributes[address1]]", new StringBody(address));
                }

                if (!TextUtils.isEmpty(mParams.get("current_password"))) {
                    entity.addPart("user[current_password]", new StringBody(String.valueOf(mParams.get("current_password"))));
                }
                // The confirmation is sent only together with a new password, and its own value is
                // not checked for emptiness.
                if (!TextUtils.isEmpty(mParams.get("password"))) {
                    entity.addPart("user[password]", new StringBody(String.valueOf(mParams.get("password"))));
                    entity.addPart("user[password_confirmation]", new StringBody(String.valueOf(mParams.get("password_confirmation"))));
                }
                String city = mParams.get("address_attributes[city]");
                if (!TextUtils.isEmpty(city)) {
                    entity.addPart("user[address_attributes[city]]", new StringBody(city));
                }
                String state = mParams.get("address_attributes[state]");
                if (!TextUtils.isEmpty(state)) {
                    entity.addPart("user[address_attributes[state]]", new StringBody(state));
                }
            }
            else if (type.equals("/groups/")) {
                if (file.canRead()) {
                    entity.addPart("group_pic", new FileBody(file));
                }
                // Name, description and zip code are always sent; country is sent only when its
                // key exists, even if its value is empty.
                entity.addPart("group[name]", new StringBody(mParams.get("group[name]")));
                entity.addPart("group[description]", new StringBody(mParams.get("group[description]")));

                entity.addPart("group[address_attributes][zipcode]", new StringBody(mParams.get("group[address_attributes][zipcode]")));
                if (mParams.containsKey("group[address_attributes][country]")) {
                    entity.addPart("group[address_attributes][country]", new StringBody(mParams.get("group[address_attributes][country]")));
                }
            } else if (type.equals("/organizations/")) {
                if (file.canRead()) {
                    // Only this branch gives the file an explicit MIME type.
                    entity.addPart("organization_pic", new FileBody(file, "image/jpg"));
                }

                // All twelve fields are sent whatever their values; only the admin user id below
                // is optional.
                entity.addPart("organization[name]", new StringBody(mParams.get("organization[name]")));
                entity.addPart("organization[description]", new StringBody(mParams.get("organization[description]")));
                entity.addPart("organization[email]", new StringBody(mParams.get("organization[email]")));
                entity.addPart("organization[phone]", new StringBody(mParams.get("organization[phone]")));
                entity.addPart("organization[website]", new StringBody(mParams.get("organization[website]")));
                entity.addPart("organization[subdomain]", new StringBody(mParams.get("organization[subdomain]")));
                entity.addPart("organization[address_attributes[address1]]", new StringBody(mParams.get("organization[address_attributes[address1]]")));
                entity.addPart("organization[address_attributes[address2]]", new StringBody(mParams.get("organization[address_attributes[address2]]")));
                entity.addPart("organization[address_attributes[city]]", new StringBody(mParams.get("organization[address_attributes[city]]")));
                entity.addPart("organization[address_attributes[state]]", new StringBody(mParams.get("organization[address_attributes[state]]")));
                entity.addPart("organization[address_attributes[zipcode]]", new StringBody(mParams.get("organization[address_attributes[zipcode]]")));
                entity.addPart("organization[address_attributes[country]]", new StringBody(mParams.get("organization[address_attributes[country]]")));

                // Index 0 sends a single organization admin, added only when its id is non-empty.
                String adminId = mParams.get("organization[organization_admins_attributes][0][user_id]");
                if (!TextUtils.isEmpty(adminId)) {
                    entity.addPart("organization[organization_admins_attributes][0][user_id]", new StringBody(adminId));
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Replaces the base class's headers. The token is read at send time, so a token saved by
        // ParseAuthInfo after construction is still used.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-agent", "ZX-Spectrum");
        headers.put("X-AUTH-TOKEN", PreferenceHelper.getAccessToken());
        return headers;
    }

    @Override
    public String getBodyContentType() {
        // Includes the boundary chosen by the entity, which the output of getBody also uses.
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The whole entity, file included, is written into memory; on an IOException, whatever was
        // written so far is sent.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            entity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {

            // The body is decoded with the charset named in the response headers.
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            // Each case expects a different JSON shape: an array for organizations, and an object
            // for auth info and groups. Any other value only logs the body and falls through to
            // return null.
            switch (requestValue) {
                case OrganizationDetailsCollection:
                    // The casts are unchecked, so T must match the object each case builds; a
                    // mismatch fails only when the listener uses the result.
                    return Response.success((T) new OrganizationDetailsCollection().parseArray(new JSONArray(json)), HttpHeaderParser.parseCacheHeaders(response));

                case ParseAuthInfo:
                    // Besides building the UserInfo, this stores the token and ids in
                    // PreferenceHelper.
                    return Response.success((T) new ParseAuthInfo().parseJson(new JSONObject(json)), HttpHeaderParser.parseCacheHeaders(response));
                case GroupDetailsCollection:
                    return Response.success((T) new GroupDetailsCollection().parseJsonObject(new JSONObject(json)), HttpHeaderParser.parseCacheHeaders(response));
                    default:
                        Log.d("Multipart", json);

            }


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    protected void deliverResponse(T response) {
        // Volley calls this on the main thread with the parsed result.
        listener.onResponse(response);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        NetworkResponse response = volleyError.networkResponse;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.d("MTP", json);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return super.parseNetworkError(volleyError);
    }
}
