package com.melnetix.android.studyspace.screens.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Book;
import com.melnetix.android.studyspace.widgets.adapters.BooksAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.List;

/**
 * Shows one list of books and forwards item taps and feedback-button taps to its listener.
 */
public class VerticalListViewFragment extends Fragment {

    private List<Book> books;
    private ListView listView;
    /**
     * The listener given to newInstance for this instance.
     */
    private HorizontalListViewFragment.OnClick onClick;
    private BooksAdapter booksAdapter;
    private Utils mUtils = new Utils();
    private Parcelable listState;
    private ProgressBar progressBar;

    /**
     * The list is held by reference. The adapter is built on this same list, so later changes
     * appear after notifyDataSetChanged.
     */
    public static VerticalListViewFragment newInstance(List<Book> books, HorizontalListViewFragment.OnClick onClickListener) {
        VerticalListViewFragment fragment = new VerticalListViewFragment();
        fragment.onClick = onClickListener;
        fragment.books = books;

        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    public VerticalListViewFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vertical_list_view, container, false);

        listView = (ListView) rootView.findViewById(R.id.vertical_book_lv);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_progressBar);

        final Button btnFeedBack = (Button) rootView.findViewById(R.id.btn_study_feedback);
        // A zero duration applies the -90 degree rotation at once, with no visible animation.
        ViewPropertyAnimator.animate(btnFeedBack).rotation(-90).setDuration(0).start();
        btnFeedBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if((new Utils()).isOnline(getActivity())) {
                    onClick.feedbackClick();
                } else{
                    (new Utils()).showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onClick.listItemClick(position);
            }
        });


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The spinner shows only while the list is loading, the device is online and no books have
        // arrived yet. books is null when the system recreated this fragment without newInstance.
        progressBar.setVisibility(StudyFragment.isBooksListLoading && mUtils.isOnline(getActivity()) && (books == null || books.isEmpty()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    public void updateUI(){

        if(isAdded()) {
            // The adapter is null on first use and again after onDetach clears it; a list view
            // made anew without a detach has none yet. The scroll position saved in onDetach is
            // restored onto the new adapter.
            if (booksAdapter == null || listView.getAdapter() == null) {
                booksAdapter = new BooksAdapter(getActivity(), StudyFragment.ADAPTER_TYPE_VERTICAL, books, false);
                listView.setAdapter(booksAdapter);
                if (listState != null) {
                    listView.onRestoreInstanceState(listState);
                }
            } else {
                booksAdapter.notifyDataSetChanged();
            }

            // A non-empty list always hides the spinner. An empty one follows the loading flag.
            setProgressBarVisibility(!booksAdapter.isEmpty()? false : StudyFragment.isBooksListLoading);

        }
    }

    public void setProgressBarVisibility(boolean isVisible){

        // Can be called before onCreateView or after detach, when there is no view to update.
        if(isAdded() && progressBar != null) {
            progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Saves the scroll position. Clearing the adapter makes the next updateUI build a fresh
        // one and restore it.
        listState = listView.onSaveInstanceState();
        booksAdapter = null;
    }
}
