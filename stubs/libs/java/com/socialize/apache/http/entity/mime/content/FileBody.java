// Stand-in for the Socialize SDK's bundled copy of httpmime's FileBody
// (com.socialize.apache.http.entity.mime.content), which no registry serves. It hands on to httpmime
// 4.5.14's org.apache.http.entity.mime.content.FileBody.
package com.socialize.apache.http.entity.mime.content;

import java.io.File;

@SuppressWarnings("deprecation")
public class FileBody extends org.apache.http.entity.mime.content.FileBody {

    public FileBody(File file) {
        super(file);
    }

    public FileBody(File file, String mimeType) {
        super(file, mimeType);
    }
}
