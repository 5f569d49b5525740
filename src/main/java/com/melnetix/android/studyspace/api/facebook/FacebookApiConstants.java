/*
 * Holds the Graph API base URL, to which a user id is appended.
 */
package com.melnetix.android.studyspace.api.facebook;

public class FacebookApiConstants {
    public static final String GRAPH_API_URL = "https://graph.facebook.com/";
}
