/*
 * Shows books in a horizontal list view, with a loading spinner and a feedback button rotated to
 * stand on its side. Item clicks and feedback clicks go to the OnClick listener given to
 * newInstance, feedback only when online. The spinner follows StudyFragment's shared loading flag.
 * It is set first in onActivityCreated, then recomputed by updateUI on each resume and whenever
 * updateUI is called from outside.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Book;
import com.melnetix.android.studyspace.widgets.adapters.BooksAdapter;
import com.devsmart.android.ui.HorizontalListView;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.List;

public class HorizontalListViewFragment extends Fragment {

    /**
     * The listener given to newInstance for this instance.
     */
    private OnClick onClick;
    private List<Book> books;
    private BooksAdapter booksAdapter;
    private Utils mUtils;
    private HorizontalListView listView;
    private ProgressBar progressBar;

    /**
     * Required empty public constructor
     */
    public HorizontalListViewFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param books books to show in the list.
     * @return A new instance of fragment HorizontalListViewFragment.
     */
    public static HorizontalListViewFragment newInstance(List<Book> books, OnClick onClickListener) {
        // The listener and the book list are kept on instance fields; updateUI passes this same
        // list reference to the adapter.
        HorizontalListViewFragment fragment = new HorizontalListViewFragment();
        fragment.onClick = onClickListener;
        fragment.books = books;
        // Registers this fragment as contributing to the options menu.
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_horizontal_list_view, container, false);

        Button btnFeedback = (Button) rootView.findViewById(R.id.btn_study_feedback);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_progressBar);
        listView = (HorizontalListView) rootView.findViewById(R.id.study_horizontal_lv);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onClick.listItemClick(position);
            }
        });
        // A zero duration applies the -90 degree turn at once, so the button is drawn rotated from
        // the start.
        ViewPropertyAnimator.animate(btnFeedback).rotation(-90).setDuration(0).start();
        btnFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Feedback needs a connection; offline, the online-only error is shown instead of
                // calling the listener.
                if (new Utils().isOnline(getActivity())) {
                    onClick.feedbackClick();
                } else {
                    mUtils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
                }
            }
        });
        return rootView;
    }

    public void setProgressBarVisibility(boolean value) {
        // Does nothing before the view exists or while the fragment is detached, so it can be
        // called at any time.
        if (isAdded() && progressBar != null) {
            progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mUtils = new Utils();
        // Example: loading flag true, device online and books null or empty give VISIBLE; if any
        // part fails, the spinner is GONE. mUtils is created just above, before this first use.
        if (progressBar != null) {
            progressBar.setVisibility(StudyFragment.isBooksListLoading &&
                    mUtils.isOnline(getActivity()) && (books == null || books.isEmpty()) ?
                    View.VISIBLE : View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rebuilds or refreshes the adapter and recomputes the spinner.
        updateUI();
    }

    /**
     * Creates the adapter on first use, or for a list view made anew, and afterwards only notifies
     * it. The spinner stays visible only while the list is empty and loading continues.
     */
    public void updateUI() {
        if (isAdded()) {
            if (booksAdapter == null || listView.getAdapter() == null) {
                booksAdapter = new BooksAdapter(getActivity(), StudyFragment.ADAPTER_TYPE_HORIZONTAL, books, false);
                listView.setAdapter(booksAdapter);
            } else {
                booksAdapter.notifyDataSetChanged();
            }
            setProgressBarVisibility(booksAdapter.isEmpty() && StudyFragment.isBooksListLoading);
        }
    }

    /**
     * Needs an adapter, so call this only after updateUI has run and before onDetach clears the
     * adapter.
     */
    public void setAdapterType(int type) {
        booksAdapter.setAdapterType(type);
    }

    @Override
    public void onDetach() {
        // Clearing the adapter makes the next updateUI build a new one.
        super.onDetach();
        booksAdapter = null;
    }

    /**
     * Callbacks for the host: listItemClick receives the clicked position, and feedbackClick
     * receives a press of the feedback button.
     */
    public interface OnClick {
        void listItemClick(int position);

        void feedbackClick();
    }

}
