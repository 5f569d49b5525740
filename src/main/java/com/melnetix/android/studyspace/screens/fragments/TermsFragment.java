/*
 * Displays a fixed terms screen; the fragment keeps no state and only inflates its layout.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnetix.android.studyspace.R;

/**
 * Terms and conditions, opened from the registration form. Back returns to the form.
 */
public class TermsFragment extends Fragment {

    public TermsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself, so attaching it here would add it twice.
        return inflater.inflate(R.layout.fragment_terms, container, false);
    }
}
