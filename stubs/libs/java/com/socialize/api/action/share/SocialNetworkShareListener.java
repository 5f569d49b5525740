// Stand-in for the Socialize SDK's SocialNetworkShareListener (com.socialize.api.action.share), which no
// registry serves: how a tweet answers.
package com.socialize.api.action.share;

import android.app.Activity;

import com.socialize.error.SocializeException;
import com.socialize.networks.SocialNetwork;

import org.json.JSONObject;

public interface SocialNetworkShareListener {

    void onAfterPost(Activity parent, SocialNetwork socialNetwork, JSONObject responseObject);

    void onError(SocializeException error);
}
