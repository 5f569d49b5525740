// Stand-in for the Socialize SDK's SocialNetworkPostListener (com.socialize.networks), which no registry
// serves: how a Facebook post answers.
package com.socialize.networks;

import android.app.Activity;

import org.json.JSONObject;

public interface SocialNetworkPostListener {

    void onAfterPost(Activity parent, SocialNetwork socialNetwork, JSONObject responseObject);

    void onNetworkError(Activity context, SocialNetwork network, Exception error);

    void onCancel();
}
