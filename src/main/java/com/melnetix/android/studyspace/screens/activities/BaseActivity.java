/*
 * Base activity that opens a Flurry session in onStart and ends it in onStop, so every subclass is
 * tracked while visible.
 */
package com.melnetix.android.studyspace.screens.activities;

import android.support.v7.app.ActionBarActivity;

import com.melnetix.android.studyspace.R;
import com.flurry.android.FlurryAgent;

public class BaseActivity extends ActionBarActivity{

    @Override
    protected void onStart() {
        super.onStart();
        //Flurry start session
        FlurryAgent.onStartSession(this, getString(R.string.flurryId));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
