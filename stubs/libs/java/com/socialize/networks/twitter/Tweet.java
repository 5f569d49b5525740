// Stand-in for the Socialize SDK's Tweet (com.socialize.networks.twitter), which no registry serves: the
// text of a status to post.
package com.socialize.networks.twitter;

public class Tweet {

    String text;

    public void setText(String text) {
        this.text = text;
    }
}
