/*
 * Binds a list of SurveyAnswer objects to ListView rows, each row one TextView filled from the
 * answer's content. Count and items are read from the caller's list on every call, so adding to
 * that list and calling notifyDataSetChanged is enough to show new rows. Rows are recycled through
 * convertView.
 */
package com.melnetix.android.studyspace.widgets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.objects.SurveyAnswer;

import java.util.List;

/**
 * The custom ("other") answers given to one survey question, one text per row. The list is the
 * caller's, read as it is at each redraw.
 */
public class OtherAnswersAdapter extends BaseAdapter {

    private List<SurveyAnswer> answers;
    private LayoutInflater lInflater;

    public OtherAnswersAdapter(List<SurveyAnswer> answers, Context context) {
        this.answers = answers;
        // The inflater is fetched once from the given context and reused for every new row.
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return answers.size();
    }

    @Override
    public Object getItem(int position) {
        return answers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when answers are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when no recycled row is offered. Passing parent with attachToRoot
            // false keeps the layout's parameters without adding the row, which the ListView does
            // itself.
            convertView = lInflater.inflate(R.layout.other_answers_list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_other_answer)).setText(answers.get(position).getContent());
        return convertView;
    }
}
