// Stand-in for the Socialize SDK's bundled copy of httpmime's StringBody
// (com.socialize.apache.http.entity.mime.content), which no registry serves. It hands on to httpmime
// 4.5.14's org.apache.http.entity.mime.content.StringBody.
package com.socialize.apache.http.entity.mime.content;

import java.io.UnsupportedEncodingException;

@SuppressWarnings("deprecation")
public class StringBody extends org.apache.http.entity.mime.content.StringBody {

    public StringBody(String text) throws UnsupportedEncodingException {
        super(text);
    }
}
