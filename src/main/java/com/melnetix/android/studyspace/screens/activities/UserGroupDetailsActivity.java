/*
 * Hosts the detail screen for either a group or an organization, chosen by the "type" extra. The
 * matching fragment is added only on first creation, so after recreation the fragment manager's
 * restored fragment stays in place. Hosted fragments call showProgress to drive the action-bar
 * spinner and refreshGroupsList to broadcast a refresh and close this screen.
 */
package com.melnetix.android.studyspace.screens.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.Window;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.screens.fragments.GroupDetailFragment;
import com.melnetix.android.studyspace.screens.fragments.OrganizationDetailsFragment;
import com.melnetix.android.studyspace.screens.fragments.UserGroupsFragment;

import java.lang.reflect.Field;

public class UserGroupDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_user_group_details);

        Intent data = getIntent();
        if(data != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            Bundle bundle = data.getExtras();
            int type = bundle.getInt("type");
            if(savedInstanceState == null) {
                setActionBarTitle(type);
                // Any type other than TYPE_GROUP shows organization details.
                Fragment fragment = (type == UserGroupsFragment.TYPE_GROUP) ?
                        GroupDetailFragment.newInstance(bundle) :
                        OrganizationDetailsFragment.newInstance(bundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.group_detail_container, fragment)
                        .commit();
            }

            // force the overflow icon in the action bar on devices with a hardware menu key
            try {
                ViewConfiguration config = ViewConfiguration.get(this);
                // Reflects into a private framework field. Any exception from this block is
                // swallowed, leaving the default menu-key behaviour.
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if(menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception ex) {
                // Ignore
            }
        } else {
            finish();
        }
    }

    private void setActionBarTitle(int type) {
        if(type == UserGroupsFragment.TYPE_GROUP) {
            getSupportActionBar().setTitle(getString(R.string.activity_group_title));
        } else {
            getSupportActionBar().setTitle(getString(R.string.activity_organization_title));
        }
    }

    public void showProgress(boolean isVisible) {
        setSupportProgressBarIndeterminateVisibility(isVisible);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so this activity adds no menu items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void refreshGroupsList(int tabID) {
        // The broadcast carries the tab id under "type" for receivers of this action. The screen
        // then finishes.
        Intent broadcastIntent = new Intent("com.melnetix.android.studyspace.REFRESH")
                .putExtra("type", tabID);

        sendBroadcast(broadcastIntent);
        finish();
    }
}
