// Stand-in for the Socialize SDK's SocializeSession (com.socialize.api), which no registry serves: the
// session a link answers with, holding the linked account's credentials on that network.
package com.socialize.api;

import com.socialize.auth.AuthProviderType;
import com.socialize.auth.UserProviderCredentials;

public class SocializeSession {

    private final AuthProviderType type;
    private final UserProviderCredentials credentials;

    public SocializeSession(AuthProviderType type, UserProviderCredentials credentials) {
        this.type = type;
        this.credentials = credentials;
    }

    /** The credentials on the given network, or null when this session was not linked there. */
    public UserProviderCredentials getUserProviderCredentials(AuthProviderType type) {
        return this.type == type ? credentials : null;
    }
}
