// Stand-in for the Socialize SDK's SocialNetwork (com.socialize.networks), which no registry serves: the
// network a post went to.
package com.socialize.networks;

public enum SocialNetwork {
    FACEBOOK,
    TWITTER
}
