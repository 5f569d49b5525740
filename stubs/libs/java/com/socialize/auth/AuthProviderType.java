// Stand-in for the Socialize SDK's AuthProviderType (com.socialize.auth), which no registry serves: the
// networks an account can be linked on.
package com.socialize.auth;

public enum AuthProviderType {
    FACEBOOK,
    TWITTER
}
