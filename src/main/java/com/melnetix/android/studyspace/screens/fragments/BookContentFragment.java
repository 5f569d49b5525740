/*
 * Lists a book's table of contents from the local database as an expandable list. Level-0 chapters
 * become groups, and each deeper chapter becomes a child of the most recent group before it.
 * Tapping a group or a child returns that chapter's index to the calling activity as a RESULT_OK
 * result under "chapterIndex", then finishes it. The click handlers rely on chaptersList and
 * subChaptersList, which are built by prepareChapters once the database responds.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.collections.ChapterCollection;
import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.objects.Chapter;
import com.melnetix.android.studyspace.widgets.adapters.BookContentExpandableAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookContentFragment extends Fragment {

    private ExpandableListView contentListView;
    private DatabaseHelper dbHelper;
    private int bookId;
    /**
     * Child chapters, keyed by the title of their root chapter rather than its position.
     */
    private HashMap<String, List<Chapter>> subChaptersList;
    private ProgressBar progressBar;
    private List<Chapter> allChapters;
    private List<Chapter> chaptersList;

    /**
     * Use this factory method to create a new instance of
     * BookContentFragment.
     *
     * @return A new instance of fragment BookContentFragment.
     */
    public static BookContentFragment newInstance(int bookId) {
        BookContentFragment fragment = new BookContentFragment();
        Bundle args = new Bundle();
        args.putInt("book_id_key", bookId);
        fragment.setArguments(args);
        return fragment;
    }

    public BookContentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = DatabaseHelper.getInstance(getActivity());
        if (getArguments() != null) {
            bookId = getArguments().getInt("book_id_key");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_book_content, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.content_progress);
        contentListView = (ExpandableListView) rootView.findViewById(R.id.elv_book_content);
        contentListView.setGroupIndicator(null);
        contentListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true marks the click as handled, so tapping a group opens it instead
                // of expanding or collapsing it.
                openChapter(chaptersList.get(groupPosition).getIndex());
                return true;
            }
        });

        contentListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                openChapter(subChaptersList.get(chaptersList.get(groupPosition).getTitle())
                        .get(childPosition).getIndex());
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setProgressVisibility(true);
        dbHelper.getBookChapters(bookId, new DataBaseInteractionInterface<ChapterCollection>() {
            @Override
            public void onResponseFromDb(ChapterCollection entity) {
                // Each database response replaces the full chapter list and rebuilds the groups.
                BookContentFragment.this.allChapters = entity.getChapters();
                prepareChapters();
            }
        });
    }

    public void prepareChapters() {
        chaptersList = new ArrayList<Chapter>();
        subChaptersList = new HashMap<String, List<Chapter>>();

        // A value of -1 means no root has been seen yet, so chapters before the first level-0
        // chapter are skipped.
        int lastRootChapterIndex = -1;
        // This is the current root's position in chaptersList, while lastRootChapterIndex is its
        // position in allChapters.
        int localChapterIndex = -1;
        List<Chapter> subChapters = null;

        for (int i = 0; i < allChapters.size(); i++) {
            Chapter chapter = allChapters.get(i);
            // Example: levels [0,1,1,0,2] give groups at positions 0 and 3. The first group gets
            // children 1 and 2, and the second gets child 4.
            if (chapter.getLevel() == 0) {
                lastRootChapterIndex = i;
                // add new chapter
                chaptersList.add(chapter);
                localChapterIndex++;
            } else {
                if (lastRootChapterIndex > -1) {

                    // A new child list is created only for a root's first child, and stored under
                    // that root's title.
                    if (!subChaptersList.containsKey(allChapters.get(lastRootChapterIndex).getTitle())) {
                        subChapters = new ArrayList<Chapter>();
                        subChaptersList.put(allChapters.get(lastRootChapterIndex).getTitle(), subChapters);
                    }
                    if (chapter.isHasQuestions()) {
                        chaptersList.get(localChapterIndex).setHasQuestions(true);// chapter has questions even if only one subchapter has questions
                    }

                    subChapters.add(chapter);
                }
            }
        }

        // The adapter is built only after the whole pass, so the list never shows a partly grouped
        // table.
        BookContentExpandableAdapter adapter = new BookContentExpandableAdapter(contentListView,
                chaptersList, subChaptersList);
        contentListView.setAdapter(adapter);
        setProgressVisibility(false);
    }

    private void setProgressVisibility(boolean visibility) {
        progressBar.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    private void openChapter(int chapterIndex) {
        Intent result = new Intent();
        result.putExtra("chapterIndex", chapterIndex);
        // The result is set before finish so the calling activity receives the chapter index.
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }
}
