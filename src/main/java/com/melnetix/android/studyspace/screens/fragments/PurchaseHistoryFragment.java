/*
 * Loads a list of orders from the StudySpace API through the app's Volley request queue and shows
 * them in a list. A progress bar shows while no orders are known yet, and an empty-state text
 * shows when the server returns none. The API provider is taken from the hosting MainActivity in
 * onActivityCreated, so loadPurchases must not run before that. On first display both
 * onActivityCreated and onResume fire, so two requests go out. The first successful response
 * creates the adapter and later ones hand it new data, while setProgress decides which of the
 * three views is visible.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Order;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.widgets.adapters.PurchaseListAdapter;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

public class PurchaseHistoryFragment extends Fragment {

    private ListView purchasesListView;
    private ProgressBar progressBar;
    private TextView emptyView;
    private List<Order> orderList;
    private PurchaseListAdapter mAdapter;
    /**
     * Starts true so the first load shows the spinner; once a response holds orders, later reloads
     * keep the list visible instead of hiding it behind the progress bar.
     */
    private boolean isEmptyList = true;

    private StudySpaceApiProvider studySpaceApiProvider;

    public static PurchaseHistoryFragment newInstance() {
        return new PurchaseHistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View mView = inflater.inflate(R.layout.fragment_purchase_list, container, false);
        purchasesListView = (ListView) mView.findViewById(R.id.purchase_list);
        // Rows are display-only: clicking is turned off here and no item listener is set below.
        purchasesListView.setClickable(false);
        progressBar = (ProgressBar) mView.findViewById(R.id.purchase_loading);
        emptyView = (TextView) mView.findViewById(R.id.purchase_empty_view);
        purchasesListView.setOnItemClickListener(null);
        // A view made again for this fragment (back stack) shows the adapter that the fragment kept.
        if (mAdapter != null) {
            purchasesListView.setAdapter(mAdapter);
        }
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // The cast requires a MainActivity host; the provider must be set here before
        // loadPurchases runs.
        studySpaceApiProvider = ((MainActivity) getActivity()).studySpaceApiProvider;
        loadPurchases();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every return to this screen, so the list refreshes each time it becomes visible
        // again.
        loadPurchases();
    }

    private void loadPurchases(){
        // The spinner shows only while the list is empty, so refreshing a filled list happens
        // without hiding it.
        setProgress(isEmptyList);
        StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.getPurchases(
                new Response.Listener<List<Order>>() {
                    @Override
                    public void onResponse(List<Order> response) {
                        // A response arriving after the fragment was detached is ignored, since
                        // getActivity and the views could no longer be used.
                        if (isAdded()) {
                            orderList = response;
                            isEmptyList = response.isEmpty();
                            if (mAdapter == null) {
                                mAdapter = new PurchaseListAdapter(getActivity(), response);
                                purchasesListView.setAdapter(mAdapter);
                            } else {
                                mAdapter.updateCollection(response);
                            }
                            // Called after isEmptyList is updated, so it shows the list or the
                            // empty text to match this response.
                            setProgress(false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e("loadPurchases(): ", volleyError.toString());
                        if(isAdded()){
                            setProgress(false);
                            // Only failures that carry an HTTP reply lead to relogin; timeouts or
                            // a missing connection just hide the spinner.
                            if(volleyError.networkResponse != null)
                                Utils.relogin(getActivity(), volleyError);
                        }
                    }
                }));
    }

    private void setProgress(boolean value){
        progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
        // Example: value false with isEmptyList true gives progress GONE, empty text VISIBLE and
        // list VISIBLE but with no rows; value true hides both the empty text and the list.
        emptyView.setVisibility(value ? View.GONE : (isEmptyList ? View.VISIBLE : View.GONE));
        purchasesListView.setVisibility(value ? View.GONE : View.VISIBLE);
    }

}
