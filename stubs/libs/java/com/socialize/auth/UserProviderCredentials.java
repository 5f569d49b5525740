// Stand-in for the Socialize SDK's UserProviderCredentials (com.socialize.auth), which no registry serves:
// a linked account's user id and access token on one network.
package com.socialize.auth;

public class UserProviderCredentials {

    private final String userId;
    private final String accessToken;

    public UserProviderCredentials(String userId, String accessToken) {
        this.userId = userId;
        this.accessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
