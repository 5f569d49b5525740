/*
 * Shows questions in an ExpandableListView grouped under header strings. Each header is the key
 * into the questions map, and the list found there gives that group's child rows. Group rows show
 * the header with a non-clickable arrow and a hidden question mark. Child rows render the question
 * text as HTML and show a mark when the question has an answer.
 */
package com.melnetix.android.studyspace.widgets.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.objects.Question;

import java.util.HashMap;
import java.util.List;

public class BookQuestionExpandableAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater;
    private List<String> headers;
    /**
     * Keyed by the header strings; a header with no entry gets zero children.
     */
    private HashMap<String, List<Question>> questions;

    public BookQuestionExpandableAdapter(List<String> headers, HashMap<String, List<Question>> questions, Context context) {
        this.headers = headers;
        this.questions = questions;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getGroupCount() {
        return headers != null ? headers.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int questionCount = 0;
        if (questions.size() > 0) {
            // The local list has the same name as the map field, so this.questions is used to
            // reach the map. An empty map or a missing header gives 0.
            List<Question> questions = this.questions.get(headers.get(groupPosition));
            if (questions != null) {
                questionCount = this.questions.get(headers.get(groupPosition)).size();
            }
        }

        return questionCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Assumes the header has a map entry, which holds for positions below the count from
        // getChildrenCount.
        return questions.get(headers.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        GroupViewholder groupViewholder;
        if (view == null) {
            groupViewholder = new GroupViewholder();
            view = inflater.inflate(R.layout.expandable_group_item_layout, viewGroup, false);
            groupViewholder.headerTitle = (TextView) view.findViewById(R.id.tv_expandable_group_title);
            groupViewholder.expandArrow = (ImageView) view.findViewById(R.id.iv_expand_indicator);
            groupViewholder.questionMark = (ImageView) view.findViewById(R.id.iv_header_question);
            view.setTag(groupViewholder);
        } else {
            groupViewholder = (GroupViewholder) view.getTag();
        }

        // The question mark in the shared group layout is always hidden here, and the arrow is
        // non-clickable so taps reach the group row.
        groupViewholder.questionMark.setVisibility(View.GONE);
        groupViewholder.expandArrow.setClickable(false);
        String headerTitle = (String) getGroup(groupPosition);
        groupViewholder.headerTitle.setText(headerTitle);
        // Only the arrow image follows the expanded state; the list itself does the expanding.
        groupViewholder.expandArrow.setImageResource(isExpanded ? R.drawable.ic_navigation_collapse : R.drawable.ic_navigation_expand);

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        ChildViewholder childViewholder;
        if (view == null) {
            childViewholder = new ChildViewholder();
            view = inflater.inflate(R.layout.expandable_question_group_child_item, viewGroup, false);
            childViewholder.questionTitle = (TextView) view.findViewById(R.id.tv_question_title);
            childViewholder.answeredQuestion = (ImageView) view.findViewById(R.id.iv_answered_question);
            view.setTag(childViewholder);
        } else {
            childViewholder = (ChildViewholder) view.getTag();
        }

        Question question = (Question) getChild(groupPosition, childPosition);
        // If the child is null, the row's views are left as they were last bound.
        if (question != null) {
            // Html.fromHtml turns markup in the question text into styled text. For example,
            // <b>Why</b>? shows a bold Why followed by ?.
            childViewholder.questionTitle.setText(Html.fromHtml(question.getText()));
            // A question counts as answered when getAnswer() is non-null. INVISIBLE keeps the
            // icon's space, so titles line up whether or not a question is answered.
            childViewholder.answeredQuestion.setVisibility(question.getAnswer() != null ? View.VISIBLE : View.INVISIBLE);
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Question rows are selectable so the list can report a click on a question.
        return true;
    }

    private static final class GroupViewholder {
        TextView headerTitle;
        ImageView expandArrow;
        ImageView questionMark;
    }

    private static final class ChildViewholder {
        TextView questionTitle;
        ImageView answeredQuestion;
    }

}
