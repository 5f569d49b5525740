/*
 * Shows one question in an AlertDialog and lets the user answer it, edit the answer or delete it.
 * showQuestionDialog loads the question into openedQuestion and sets isAnswerPresent, which every
 * button handler reads. With an answer, the two buttons act as OK and Delete; without one, they
 * act as Save and Cancel, and editAnswer clears the flag to reuse the save path. When online,
 * saving and deleting go to the server through the shared request queue and then mirror the result
 * into DatabaseHelper; when offline, they write to the database only. After a database change
 * succeeds, the optional QuestionListener is told to refresh and the dialog closes.
 */
package com.melnetix.android.studyspace.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Question;
import com.melnetix.android.studyspace.objects.QuestionAnswer;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Dialog which is shown after tapping on question in study section of
 * HTML5WebView. There user can answer the question, update or delete the answer.
 */
public class QuestionDialog extends AlertDialog {

    /**
     * Interface that listens the QuestionDialog events and handles them
     */
    public interface QuestionListener {
        /**
         * Called after an answer is saved or deleted in the database, so the owner can reload its
         * questions.
         */
        void updateQuestions();
    }

    private DatabaseHelper dbHelper;
    private StudySpaceApiProvider studySpaceApiProvider;
    private Utils utils;

    /**
     * Set only by showQuestionDialog with a non-null question; the save and delete paths read its
     * ids and answer.
     */
    private Question openedQuestion;

    /**
     * True while a stored answer is shown read-only; editAnswer sets it false so Save and Cancel
     * take over, even though openedQuestion still holds that answer.
     */
    private boolean isAnswerPresent;

    /*
    UI elements
     */
    private TextView tvQuestionChapter;
    private TextView tvQuestionText;
    private TextView tvAnswer;
    private EditText etEditAnswer;
    private ImageView btnEditAnswer;
    private Button btnSaveOrOk;
    private Button btnCancelOrDelete;
    private LinearLayout llEditAnswerLayout;
    private Activity mActivity;

    /**
     * Optional; every call site checks it for null.
     */
    private QuestionListener questionListener;

    public QuestionDialog(Context context) {
        super(context);
        // The context must be an Activity, or this cast throws ClassCastException.
        prepareQuestionDialog((Activity) context);
    }

    /**
     * Finds needed UI views and adds dialog related listeners
     * 
     * @param context
     */
    private void prepareQuestionDialog(Activity context) {
        mActivity = context;
        final View answerDialogLayout = context.getLayoutInflater().inflate(R.layout.question_answer_layout, null, false);

        tvAnswer = (TextView)answerDialogLayout.findViewById(R.id.tv_your_answer);
        tvQuestionChapter = (TextView)answerDialogLayout.findViewById(R.id.tv_question_chapter);
        tvQuestionText = (TextView)answerDialogLayout.findViewById(R.id.tv_question_text);
        etEditAnswer = (EditText)answerDialogLayout.findViewById(R.id.et_edit_answer);
        llEditAnswerLayout = (LinearLayout)answerDialogLayout.findViewById(R.id.ll_edit_answer_container);
        btnEditAnswer = (ImageView)answerDialogLayout.findViewById(R.id.iv_edit_answer);
        btnSaveOrOk = (Button)answerDialogLayout.findViewById(R.id.btn_answer_save_or_ok);
        btnCancelOrDelete = (Button)answerDialogLayout.findViewById(R.id.btn_answer_cancel_or_delete);
        btnEditAnswer.setClickable(true);
        /*
        Setting click listeners
         */
        btnSaveOrOk.setOnClickListener(clickListener);
        btnCancelOrDelete.setOnClickListener(clickListener);
        btnEditAnswer.setOnClickListener(clickListener);
        /*
        Clear the entered answer when the dialog is dismissed
         */
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                etEditAnswer.setText("");
            }
        });
        setView(answerDialogLayout, 0, 0, 0, 0);

        // The API provider and database helper are shared singletons; the Utils instance is used
        // here only for isOnline.
        studySpaceApiProvider = StudySpaceApiProvider.getInstance();
        dbHelper = DatabaseHelper.getInstance(mActivity);
        utils = new Utils();
    }

    public void setQuestionListener(QuestionListener questionListener) {
        this.questionListener = questionListener;
    }

    /**
     * Click listener of the "Edit", "Save/OK" and "Cancel/Delete" buttons
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One listener serves all three views and tells them apart by id; other ids do
            // nothing.
            switch (view.getId()) {
                case R.id.iv_edit_answer:
                    editAnswer();
                    break;
                case R.id.btn_answer_cancel_or_delete:
                    cancelOrDelete();
                    break;

                case R.id.btn_answer_save_or_ok:
                    saveOrCloseDialog();
                    break;
            }
        }

    };

    /**
     * The method that shows Dialog with specified <b>question</b>
     *
     * @param question
     */
    public void showQuestionDialog(Question question) {

        // A null question only shows a toast; the dialog stays hidden and openedQuestion keeps its
        // previous value.
        if(question == null){
            Toast.makeText(mActivity, "Question is empty", Toast.LENGTH_SHORT).show();
        }else{
            this.openedQuestion = question;

            // isAnswerPresent must be set before setupButtons reads it. With an answer, the
            // read-only text shows and the editor hides; without one, the reverse.
            isAnswerPresent = question.getAnswer() != null;
            setupButtons();
            llEditAnswerLayout.setVisibility(isAnswerPresent ? View.GONE : View.VISIBLE);
            tvAnswer.setVisibility(isAnswerPresent ? View.VISIBLE : View.GONE);
            tvQuestionText.setText(Html.fromHtml(question.getText()));
            // The heading is wrapped in double quotes, so Chapter 2 shows as "Chapter 2".
            tvQuestionChapter.setText("\""+question.getHeading()+"\"");

            if(isAnswerPresent){
                tvAnswer.setText(question.getAnswer().getAnswer());
            }

            show();
        }
    }

    /**
     * The method that shows Dialog with question specified with <b>questionId</b>
     *
     * @param questionId
     */
    public void showQuestionDialog(int questionId) {
        // Looks the question up in the local database by id and shows it, or shows the
        // empty-question toast if the lookup returns null.
        showQuestionDialog(dbHelper.getQuestion(questionId));
    }

    /**
    Changes text and visibility of buttons in dependency on type of action that
    can be done with question: answer it, update or delete answer
     */
    private void setupButtons() {
        // Read mode gives Delete, OK and the edit icon; answer mode gives Cancel, Save and no edit
        // icon.
        btnCancelOrDelete.setText(mActivity.getString(isAnswerPresent ? R.string.btn_delete : R.string.btn_cancel));
        btnSaveOrOk.setText(mActivity.getString(isAnswerPresent ? R.string.btn_ok : R.string.btn_save));
        btnEditAnswer.setVisibility(isAnswerPresent ? View.VISIBLE : View.GONE);
    }

    private void cancelOrDelete() {
        // After editAnswer the flag is false, so this button cancels the edit and closes instead
        // of deleting.
        if (isAnswerPresent) {
            deleteAnswer();
        } else {
            closeDialog();
        }
    }

    private void closeDialog() {
        etEditAnswer.setText("");
        dismiss();
    }

    /**
     * Connects to server to delete answer on question <b>openedQuestion</b>
     */
    private void deleteAnswer() {
        // When online, the server is asked first and the local row is removed only in the success
        // callback; the result of the removal decides whether the listener refreshes, but the
        // toast and close always follow.
        if (utils.isOnline(mActivity)) {
            StudyspaceApp.getRequestQueue().add(
                    studySpaceApiProvider.deleteBookAnswer(
                            openedQuestion.getAnswer().getId(),
                            new Response.Listener<Boolean>() {
                                @Override
                                public void onResponse(Boolean response) {
                                    // The second argument is true here and false in the offline
                                    // branch; that is the only difference between the two
                                    // removals.
                                    if (dbHelper.removeAnswer(openedQuestion.getId(), true)) {
                                        if (questionListener != null) {
                                            questionListener.updateQuestions();
                                        }
                                    }
                                    if (mActivity != null) {
                                        Toast.makeText(mActivity, mActivity.getString(R.string.answer_deleted), Toast.LENGTH_SHORT).show();
                                    }
                                    closeDialog();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    // On failure the dialog stays open; a failure that carries an
                                    // HTTP response also calls Utils.relogin.
                                    if (mActivity != null) {
                                        Toast.makeText(mActivity, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                                        if (volleyError.networkResponse != null)
                                            Utils.relogin(getContext(), volleyError);
                                    }
                                }
                            }));

        } else {
            // When offline, the answer is removed locally only, and the listener refreshes
            // whatever removeAnswer returns.
            dbHelper.removeAnswer(openedQuestion.getId(), false);
            if (questionListener != null)
                questionListener.updateQuestions();
            closeDialog();
        }

    }

    private void saveOrCloseDialog() {
        // In read mode OK only closes; for an unanswered question, or after editAnswer, it saves.
        if (isAnswerPresent) {
            closeDialog();
        } else {
            saveAnswer();
        }
    }

    /**
     * Saves the answer on question <b>openedQuestion</b> on the server,
     * or in the database when offline
     */
    private void saveAnswer() {
        String answer = etEditAnswer.getText().toString();
        // Empty text shows a toast and keeps the dialog open; whitespace-only text is not empty
        // and passes.
        if (!TextUtils.isEmpty(answer)) {

            if (utils.isOnline(mActivity)) {
                // An existing answer, still held by openedQuestion after editAnswer, sends an
                // update carrying its id; otherwise a new answer is created.
                if(openedQuestion.getAnswer() != null)
                    updateAnswer(answer);
                else
                    createAnswer(answer);
            } else {
                // Offline, a fresh answer object with no server id is written only to the
                // database; the online paths take the id from the server's reply.
                QuestionAnswer questionAnswer = new QuestionAnswer();
                questionAnswer.setQuestionId(openedQuestion.getId());
                questionAnswer.setUserId(Integer.valueOf(PreferenceHelper.getUserId()));
                questionAnswer.setBookId(openedQuestion.getBookId());
                questionAnswer.setAnswer(answer);
                updateAnswerInDb(questionAnswer);
            }
        } else {
            Toast.makeText(mActivity, mActivity.getString(R.string.enter_the_question), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Updates answer in database
     *
     * @param questionAnswer - new answer
     */
    private void updateAnswerInDb(QuestionAnswer questionAnswer) {
        // The database reports back through a callback. Only a true result shows the saved toast,
        // refreshes the listener and closes; false leaves the dialog open with no message.
        dbHelper.updateAnswer(questionAnswer, openedQuestion.getId(), openedQuestion.getBookId(),
            new DataBaseInteractionInterface<Boolean>() {
                @Override
                public void onResponseFromDb(Boolean answerUpdated) {
                    if (answerUpdated) {
                        Toast.makeText(mActivity, R.string.answer_saved, Toast.LENGTH_SHORT).show();
                        if (questionListener != null) {
                            questionListener.updateQuestions();
                        }
                        closeDialog();
                    }
                }
            }
        );
    }

    /**
     * Creates answer <b>answer</b> on book, loaded in HTML5WebView
     *
     * @param answer - new answer on question
     */
    private void createAnswer(final String answer) {
        StudyspaceApp.getRequestQueue().add(
                studySpaceApiProvider.createBookAnswer(
                        openedQuestion.getBookId(),
                        openedQuestion.getId(),
                        answer,
                        new Response.Listener<String[]>() {
                            @Override
                            public void onResponse(String response[]) {
                                // The reply holds a status and then the new answer id, so {"ok",
                                // "42"} stores answer 42 locally; any other status shows an error
                                // toast and the dialog stays open.
                                if (response[0].equals("ok")) {
                                    QuestionAnswer questionAnswer = new QuestionAnswer();
                                    questionAnswer.setId(Integer.valueOf(response[1]));
                                    questionAnswer.setQuestionId(openedQuestion.getId());
                                    questionAnswer.setUserId(Integer.valueOf(PreferenceHelper.getUserId()));
                                    questionAnswer.setAnswer(answer);
                                    updateAnswerInDb(questionAnswer);
                                } else {
                                    if (mActivity != null) {
                                        Toast.makeText(mActivity, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mActivity != null) {
                            // Only the UNAUTHORIZED status triggers relogin; other failures,
                            // including ones with no response, show a generic error.
                            if (error.networkResponse != null && error.networkResponse.statusCode == StudySpaceApiProvider.UNAUTHORIZED) {
                                Utils.relogin(mActivity, error);

                            } else {
                                Toast.makeText(mActivity, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }));
    }

    /**
     * Updates answer <b>answer</b> on book, loaded in HTML5WebView
     *
     * @param answer - new answer on question
     */
    private void updateAnswer(final String answer) {
        StudyspaceApp.getRequestQueue().add(
                studySpaceApiProvider.updateBookQuestion(
                        openedQuestion.getBookId(),
                        openedQuestion.getId(),
                        openedQuestion.getAnswer().getId(),
                        answer,
                        new Response.Listener<String[]>() {
                            @Override
                            public void onResponse(final String response[]) {
                                if (response[0].equals("ok")) {
                                    // The id in the server's reply replaces the old id on the
                                    // answer before it is saved locally.
                                    int answerId = Integer.valueOf(response[1]);
                                    if (mActivity != null) {
                                        Toast.makeText(mActivity, R.string.question_saved, Toast.LENGTH_SHORT).show();
                                    }

                                    // The existing answer object is changed in place, so
                                    // openedQuestion holds the new text before the database
                                    // callback runs.
                                    QuestionAnswer questionAnswer = openedQuestion.getAnswer();
                                    questionAnswer.setId(answerId);
                                    questionAnswer.setAnswer(answer);
                                    updateAnswerInDb(questionAnswer);
                                } else {
                                    if (mActivity != null) {
                                        Toast.makeText(mActivity, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mActivity != null) {
                            if (error.networkResponse != null && error.networkResponse.statusCode == StudySpaceApiProvider.UNAUTHORIZED) {
                                Utils.relogin(mActivity, error);

                            } else {
                                Toast.makeText(mActivity, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }));
    }

    /**
     * Requests for new answer to opened question. Provides setting of edit mode
     * to <b>EditText</b>
     */
    private void editAnswer() {
        // Clearing the flag turns the buttons into Cancel and Save, and the editor starts with the
        // current answer text; because openedQuestion keeps its answer, Save then goes to
        // updateAnswer.
        isAnswerPresent = false;
        setupButtons();
        llEditAnswerLayout.setVisibility(View.VISIBLE);
        etEditAnswer.setText(tvAnswer.getText());
        tvAnswer.setVisibility(View.GONE);
    }
}
