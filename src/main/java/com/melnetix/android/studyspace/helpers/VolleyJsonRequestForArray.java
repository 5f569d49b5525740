/*
 * Volley request that builds its body from an ordered list of name/value pairs instead of the
 * parent's map, so one name can repeat, as array parameters need. Headers and response parsing
 * come from VolleyJsonRequest.
 */
package com.melnetix.android.studyspace.helpers;

import com.melnetix.android.studyspace.api.studyspace.RequestValue;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class VolleyJsonRequestForArray <T> extends VolleyJsonRequest<T> {

    List<NameValuePair> normalParams;

    public VolleyJsonRequestForArray(int methodHTTP, String url, Class<T> clazz,
                                     RequestValue requestValue, Response.Listener listener, Response.ErrorListener errorListener,
                                     String methodName, List<NameValuePair> normalParams) {
        // Parent params are null, so the body comes from getBody below rather than from getParams.
        super(methodHTTP, url, clazz, requestValue, listener, errorListener, methodName, null);
        this.normalParams = normalParams;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // With a null or empty pair list, no body is sent.
        return normalParams != null && normalParams.size() > 0
                ? encodeParameters(getParamsEncoding())
                : null;
    }

    /**
     * Percent-encodes each name and value and joins them as name=value&, leaving a trailing '&'.
     * For example, ids[]=1 and ids[]=2 give "ids%5B%5D=1&ids%5B%5D=2&".
     */
    private byte[] encodeParameters(String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (NameValuePair pair : normalParams) {
                encodedParams.append(URLEncoder.encode(pair.getName(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(pair.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            // An unsupported encoding name is rethrown unchecked rather than reported through the
            // error listener.
            throw new RuntimeException(
                    "Encoding not supported: " + paramsEncoding, uee);
        }
    }
}
