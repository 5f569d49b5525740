/*
 * Lists a book's questions grouped by their heading in an expandable list, and opens a dialog for
 * the tapped question. When the activity is ready it starts a server request and at once loads
 * what the local database already holds, so cached questions appear first. A successful server
 * reply is written to the database and, if that write reports true and the fragment is still
 * added, the list is loaded again from the database. The dialog can ask for the same reload
 * through the QuestionListener callback.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.collections.QuestionCollection;
import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Question;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.widgets.QuestionDialog;
import com.melnetix.android.studyspace.widgets.adapters.BookQuestionExpandableAdapter;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Questions Fragment.
 * <p/>
 * Showing questions for a book in an ExpandableListView, shows a dialog for a selected question.
 */

public class BookQuestionsFragment extends Fragment implements QuestionDialog.QuestionListener {

    /**
     * Server and database access are fetched once in onCreate and reused by every load.
     */
    private StudySpaceApiProvider studySpaceApiProvider;
    private DatabaseHelper dbHelper;
    private QuestionDialog questionDialog;
    private ExpandableListView listView;

    private int bookId;
    /**
     * Headings in order of first appearance; group positions in the list index into it.
     */
    private List<String> questionParagraphs;
    /**
     * Questions for each heading, keyed by the same strings held in questionParagraphs.
     */
    private HashMap<String, List<Question>> questionsByParagraph;
    private BookQuestionExpandableAdapter adapter;


    public BookQuestionsFragment() {
    }

    public static BookQuestionsFragment newInstance(int bookId) {
        BookQuestionsFragment fragment = new BookQuestionsFragment();
        Bundle args = new Bundle();
        args.putInt("book_id_key", bookId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        studySpaceApiProvider = StudySpaceApiProvider.getInstance();
        dbHelper = DatabaseHelper.getInstance(getActivity());
        if (getArguments() != null) {
            // Falls back to -1 when the argument is missing; with no arguments at all it stays 0.
            bookId = getArguments().getInt("book_id_key", -1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request runs in the background while the database load below fills the screen first.
        updateQuestionFromInet();
        getQuestionsListFromDb();
        // Created after the loads are started; child taps use it, and it calls updateQuestions
        // when it needs the list refreshed.
        questionDialog = new QuestionDialog(getActivity());
        questionDialog.setQuestionListener(this);
    }


    /**
     * Get Questions from Server for provided book ID
     */
    private void updateQuestionFromInet() {
        StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.getBookQuestions(bookId, new Response.Listener<QuestionCollection>() {
            @Override
            public void onResponse(QuestionCollection response) {
                dbHelper.updateQuestions(response, bookId, new DataBaseInteractionInterface<Boolean>() {
                    @Override
                    public void onResponseFromDb(Boolean entity) {
                        // Reloads only when the database write succeeded and the fragment is still
                        // attached, since the reply can arrive after it is removed.
                        if (entity && isAdded()) {
                            getQuestionsListFromDb();
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (isAdded()) {
                    // Relogin is attempted only when the server sent a response; failures with no
                    // response are just logged.
                    if (error.networkResponse != null) {
                        Utils.relogin(getActivity(), error);
                    }
                }
            }
        }));
    }

    /**
     * Get Questions from Database for provided book ID
     */
    private void getQuestionsListFromDb() {
        dbHelper.getQuestions(bookId, new DataBaseInteractionInterface<QuestionCollection>() {
            @Override
            public void onResponseFromDb(QuestionCollection entity) {
                if (entity != null) {
                    updateUI(entity);
                } else {
                    // A null result from the database closes the whole host activity instead of
                    // showing an empty list.
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Setting respective {@link com.melnetix.android.studyspace.widgets.adapters.BookQuestionExpandableAdapter}
     * heading: key
     * Question: Value
     *
     * @param questionCollection questions
     */
    private void updateUI(QuestionCollection questionCollection) {

        List<Question> questionsList = questionCollection.getQuestions();
        // The list and map are built once and afterwards cleared in place, so the objects passed
        // to the adapter on its first build are the ones refilled before notifyDataSetChanged.
        if (questionParagraphs == null && questionsByParagraph == null) {
            questionParagraphs = new ArrayList<>();
            questionsByParagraph = new HashMap<>();

        } else {
            questionParagraphs.clear();
            questionsByParagraph.clear();
        }
        List<Question> questions = new ArrayList<>();
        // Grouping keeps the database order: headings A, B, A for q1, q2, q3 give paragraphs [A,
        // B] with A holding [q1, q3] and B holding [q2].
        for (Question question : questionsList) {
            if (!questionParagraphs.contains(question.getHeading())) {
                questionParagraphs.add(question.getHeading());
            }
            if (!questionsByParagraph.containsKey(question.getHeading())) {
                questions = new ArrayList<>();
                questions.add(question);
                questionsByParagraph.put(question.getHeading(), questions);
            } else {
                questionsByParagraph.get(question.getHeading()).add(question);
            }
        }

        if (adapter == null) {
            adapter = new BookQuestionExpandableAdapter(questionParagraphs, questionsByParagraph, getActivity());
            // listView comes from onCreateView, so this relies on the view existing before a load
            // finishes.
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_book_questions,
                container, false);

        listView = (ExpandableListView) rootView.findViewById(R.id.elv_book_questions);
        listView.setGroupIndicator(null);
        // A view made again (back from the back stack) shows the adapter the fragment keeps.
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Group position picks the heading from questionParagraphs and child position
                // picks within that heading's list, matching how updateUI built them; returning
                // true marks the click as handled.
                Question selectedQuestion = questionsByParagraph.get(questionParagraphs.get(groupPosition)).get(childPosition);
                questionDialog.showQuestionDialog(selectedQuestion);
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void updateQuestions() {
        getQuestionsListFromDb();
    }
}
