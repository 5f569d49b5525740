/*
 * Inflates the About layout and fills its version line with the installed package's versionName,
 * which it reads from the package manager under the app's own package name. If that lookup throws,
 * the stack trace is printed and the version line keeps whatever text the layout gives it.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;

/**
 * The drawer's About screen: the app's name, version and a short description. Needs no
 * connection.
 */
public class AboutFragment extends Fragment {

    /**
     * Takes no arguments, so the system can recreate the fragment without a bundle.
     */
    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_about, container, false);
        TextView version = (TextView) mView.findViewById(R.id.about_version);
        try {
            String versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            // The about_version string resource is formatted with the versionName as its single
            // argument.
            version.setText(getString(R.string.about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return mView;
    }
}
