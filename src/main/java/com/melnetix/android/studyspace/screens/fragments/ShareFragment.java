/*
 * Shows a screen with a single share button. Once the hosting activity exists, one share dialog is
 * built and prepared, and each tap on the button shows that same dialog.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.widgets.ShareDialog;

public class ShareFragment extends Fragment{

    public static ShareFragment newInstance(){
        return new ShareFragment();
    }

    private Button shareButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_share, container, false);
        shareButton = (Button) mView.findViewById(R.id.share_button);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog is built here rather than in onCreateView because it takes getActivity(). It
        // also relies on shareButton, which onCreateView has already set by this point.
        final ShareDialog shareDialog = new ShareDialog(getActivity());
        shareDialog.prepareShareDialog();


        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.showDialog(null, 0, 0);
            }
        });
    }
}
