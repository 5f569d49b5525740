// Stand-in for the Socialize SDK's bundled copy of httpmime's MultipartEntity
// (com.socialize.apache.http.entity.mime), which no registry serves. It hands on to httpmime 4.5.14's
// org.apache.http.entity.mime.MultipartEntity.
package com.socialize.apache.http.entity.mime;

@SuppressWarnings("deprecation")
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {
}
