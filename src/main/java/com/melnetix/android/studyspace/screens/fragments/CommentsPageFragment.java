/*
 * Shows the comments of one visibility type from a book, grouped by chapter title in an expandable
 * list, and lets the user edit or delete them. newInstance receives the type and the full comment
 * list. onActivityCreated wires the edit and delete callbacks, then separateCommentsByType fills
 * the chapter list and the chapter-to-comments map that updateUI hands to the adapter. updateList
 * repeats the grouping and the refresh after that list has changed. Deleting goes through the
 * server when online and straight to the local database otherwise, and a successful local removal
 * is announced with a broadcast.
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
import android.widget.TextView;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Comment;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.activities.EditCommentActivity;
import com.melnetix.android.studyspace.widgets.adapters.BookCommentsExpandableAdapter;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommentsPageFragment extends Fragment {

    /**
     * Bundle keys under which editComment passes a comment's fields to EditCommentActivity; they
     * are public so other classes can read the values back by the same names.
     */
    public static final String COMMENT_TEXT_KEY = "comment_text_key";
    public static final String COMMENT_HEADER_HASH_KEY = "header_hash_key";
    public static final String COMMENT_HEADER_TEXT_KEY = "comment_header_text_key";
    public static final String COMMENT_ID_KEY = "comment_id_key";
    public static final String COMMENT_CHAPTER_TITLE_KEY = "comment_chap_title_key";
    public static final String COMMENT_VISIBILITY_KEY = "comment_vis_key";
    public static final String COMMENT_DB_ROW_ID_KEY = "comment_row_id_key";
    /**
     * Request code checked in onActivityResult; a result with any other code, or one that is not
     * RESULT_OK, is ignored.
     */
    private static final int EDIT_COMMENT_REQUEST = 1;
    private StudySpaceApiProvider provider;
    private Utils utils;
    private DatabaseHelper dbHelper;


    private List<String> chaptersList;
    /**
     * Maps each chapter title to its comments in list order. chaptersList holds the same titles,
     * in first-seen order, and the two are handed together to the adapter.
     */
    private HashMap<String, List<Comment>> commentsListPerChapter;
    private ExpandableListView listView;
    private TextView noComments;
    private BookCommentsExpandableAdapter adapter;
    /**
     * Visibility value read from the arguments; only comments whose visibility equals it are
     * shown.
     */
    private int commentsType;
    private List<Comment> allComments;
    private OnCommentsActionClick onCommentsActionClick;


    /**
     * Completion callback for the local database removal. Only a true result while the fragment is
     * attached sends the update broadcast, so a failed removal or a detached fragment sends
     * nothing.
     */
    private DataBaseInteractionInterface<Boolean> listener = new DataBaseInteractionInterface<Boolean>() {
        @Override
        public void onResponseFromDb(Boolean entity) {
            if (entity && isAdded()) {
                getActivity().sendBroadcast(new Intent("com.melnetix.android.studyspace.screens.fragments.UPDATE"));
            }
        }
    };

    public CommentsPageFragment() {
        // Required empty public constructor
    }

    /**
     * The type goes into the arguments Bundle, while the comment list is kept on the instance
     * field. The list must be non-null by onActivityCreated, since separateCommentsByType iterates
     * it.
     */
    public static CommentsPageFragment newInstance(int type, List<Comment> allCommentsList) {
        CommentsPageFragment fragment = new CommentsPageFragment();
        Bundle args = new Bundle();
        args.putInt("comments_type_key", type);
        fragment.setArguments(args);
        fragment.allComments = allCommentsList;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        provider = StudySpaceApiProvider.getInstance();
        dbHelper = DatabaseHelper.getInstance(getActivity());
        utils = new Utils();
        if (getArguments() != null) {
            commentsType = getArguments().getInt("comments_type_key");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The callbacks are built here, before updateUI, because updateUI passes them to the
        // adapter only when it first creates it.
        onCommentsActionClick = new OnCommentsActionClick() {
            @Override
            public void onEdit(Comment comment) {
                editComment(comment);
            }

            @Override
            public void onDelete(Comment comment) {
                deleteComment(comment);
            }
        };
        separateCommentsByType();
        updateUI();
    }

    private void separateCommentsByType() {
        // The list and map are made once and afterwards cleared in place. The objects given to the
        // adapter constructor are therefore the ones refilled here, and updateUI can just notify
        // the adapter.
        if (chaptersList == null && commentsListPerChapter == null) {
            chaptersList = new ArrayList<>();
            commentsListPerChapter = new HashMap<>();
        } else {
            chaptersList.clear();
            commentsListPerChapter.clear();
        }

        List<Comment> bookChapterComments = null;
        // type 2 lists only the current user's own comments
        if (commentsType == Comment.VISIBILITY_ME) {
            for (int i = 0; i < allComments.size(); i++) {
                Comment comment = allComments.get(i);
                // Besides the visibility match, the author id must equal the stored user id.
                // Integer.valueOf parses that id from the preference string and throws
                // NumberFormatException if it is not numeric.
                if (comment.getVisibility() == commentsType &&
                        comment.getAuthorId() == Integer.valueOf(PreferenceHelper.getUserId())) {

                    // Grouping example: comments in chapters A, B, A give chaptersList [A, B] and
                    // a map where A holds the first and third comment and B the second. Group
                    // order follows first appearance, and order within a group follows
                    // allComments.
                    if (!chaptersList.contains(comment.getChapterTitle())) {
                        chaptersList.add(comment.getChapterTitle());
                    }
                    if (!commentsListPerChapter.containsKey(comment.getChapterTitle())) {
                        bookChapterComments = new ArrayList<>();
                        bookChapterComments.add(comment);
                        commentsListPerChapter.put(comment.getChapterTitle(), bookChapterComments);
                    } else
                        commentsListPerChapter.get(comment.getChapterTitle()).add(comment);
                }
            }
        } else {
            // Same grouping as above, with visibility as the only filter.
            for (int i = 0; i < allComments.size(); i++) {
                Comment comment = allComments.get(i);
                if (comment.getVisibility() == commentsType) {
                    if (!chaptersList.contains(comment.getChapterTitle())) {
                        chaptersList.add(comment.getChapterTitle());
                    }
                    if (!commentsListPerChapter.containsKey(comment.getChapterTitle())) {
                        bookChapterComments = new ArrayList<>();
                        bookChapterComments.add(comment);
                        commentsListPerChapter.put(comment.getChapterTitle(), bookChapterComments);
                    } else
                        commentsListPerChapter.get(comment.getChapterTitle()).add(comment);
                }
            }
        }
    }

    private void updateUI() {
        if (getActivity() != null) {
            // The adapter is created once per instance; later calls only notify it, relying on the
            // list and map that separateCommentsByType refills. listView must already exist, and
            // onCreateView sets it before onActivityCreated runs.
            if (adapter == null) {
                adapter = new BookCommentsExpandableAdapter(getActivity(), chaptersList, commentsListPerChapter,
                        onCommentsActionClick);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            // Exactly one of the empty-state text and the list is visible, decided by whether the
            // adapter reports itself empty.
            noComments.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            listView.setVisibility(adapter.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Public refresh to call after allComments has changed; it regroups from the same list
     * reference passed to newInstance.
     */
    public void updateList() {
        separateCommentsByType();
        updateUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_comments_page, container, false);
        noComments = (TextView) rootView.findViewById(R.id.tv_no_comments);
        listView = (ExpandableListView) rootView.findViewById(R.id.elv_book_comments);
        // A null group indicator removes the default expand/collapse arrow from each chapter row.
        listView.setGroupIndicator(null);
        return rootView;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On a successful edit result, the fragment currently in R.id.container is told to reload
        // its comments from the database; the cast assumes that container holds a
        // BookCommentsFragment.
        if (resultCode == Activity.RESULT_OK && requestCode == EDIT_COMMENT_REQUEST) {
            BookCommentsFragment commentsFragment = (BookCommentsFragment) getFragmentManager()
                    .findFragmentById(R.id.container);
            if (commentsFragment != null) {
                commentsFragment.getCommentsFromDb();
            }
        }
    }

    private void editComment(Comment comment) {
        // Copies every field EditCommentActivity reads into the extras, including the database row
        // id alongside the server id, then starts the activity.
        Intent intent = new Intent(getActivity(), EditCommentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(COMMENT_TEXT_KEY, comment.getText());
        bundle.putString(COMMENT_HEADER_HASH_KEY, comment.getParagraphHash());
        bundle.putString(COMMENT_HEADER_TEXT_KEY, comment.getParagraphText());
        bundle.putString(COMMENT_CHAPTER_TITLE_KEY, comment.getChapterTitle());
        bundle.putInt(COMMENT_ID_KEY, comment.getId());
        bundle.putInt("book_id_key", comment.getBookId());
        bundle.putInt(COMMENT_VISIBILITY_KEY, comment.getVisibility());
        bundle.putInt(COMMENT_DB_ROW_ID_KEY, comment.getRowId());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void deleteComment(final Comment comment) {
        // The event is logged before the branch, so offline deletes are counted too.
        FlurryAgent.logEvent("Delete comment");
        if (utils.isOnline(getActivity())) {
            StudyspaceApp
                    .getRequestQueue()
                    .add(provider.deleteComment(comment.getId(), new Response.Listener<Comment>() {
                        @Override
                        public void onResponse(Comment response) {
                            dbHelper.removeCommentById(comment.getId(), comment.getRowId(), true, listener);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // A 401 goes to Utils.relogin. Every other failure, including one with
                            // no network response, shows a generic error while the fragment is
                            // attached, and the comment stays in place.
                            if (isAdded() && volleyError.networkResponse != null &&
                                    volleyError.networkResponse.statusCode == StudySpaceApiProvider.UNAUTHORIZED) {
                                Utils.relogin(getActivity(), volleyError);
                            } else if (isAdded()) {
                                Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }));
        } else {
            // Offline: the local removal runs at once with the third argument false, and the same
            // listener broadcasts on success.
            dbHelper.removeCommentById(comment.getId(), comment.getRowId(), false, listener);
        }
    }


    /**
     * Implemented in onActivityCreated and handed to the adapter as the route for editing or
     * deleting a single comment.
     */
    public interface OnCommentsActionClick {
        public void onEdit(Comment comment);

        public void onDelete(Comment comment);
    }

}
