/*
 * Binds a list of Survey objects to Android list rows, reusing recycled row views and filling an
 * icon, a date line and a title for each survey. Surveys still open to voting are styled as
 * unread. updateCollection swaps the whole list and asks the list view to redraw.
 */
package com.melnetix.android.studyspace.widgets.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Survey;

import java.util.List;

public class SurveysListAdapter extends BaseAdapter {
	private Context mCtx;
	private LayoutInflater lInflater;
	private List<Survey> surveys;
	private Utils utils = new Utils();


	public SurveysListAdapter(Context context, List<Survey> surveys) {
		this.mCtx = context;
		lInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.surveys = surveys;
	}

	@Override
	public int getCount() {
		return surveys.size();
	}

	@Override
	public Object getItem(int position) {
		return surveys.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list is replaced or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		// A non-null convertView is a recycled row, so every field below is set again rather than
		// only on inflation.
		if (view == null) {
			view = lInflater.inflate(R.layout.surveys_list_item, parent, false);		
		}	

		Survey survey = (Survey)getItem(position);

		ImageView iv = (ImageView) view.findViewById(R.id.surveys_list_icon);
		TextView surveyDate = (TextView) view.findViewById(R.id.survey_list_date);
		TextView surveyTitle = (TextView) view.findViewById(R.id.survey_list_title);
		
		// A survey that can still be voted on gets the unread icon, the unread date colour and a
		// bold title.
		boolean isUnseen = survey.isCanVote();

		iv.setImageResource(isUnseen ? R.drawable.ic_surveys_unread : R.drawable.ic_surveys_read);
		surveyDate.setTextColor(mCtx.getResources().getColor(isUnseen ? R.color.message_date_unread : R.color.message_date));

		surveyTitle.setTypeface(null, isUnseen ? Typeface.BOLD : Typeface.NORMAL);

		surveyDate.setText(utils.convertTime(survey.getCreatedAt()) + ", by " + survey.getAuthorName());
		// The title "Budget" with an empty group gives Survey "Budget"; with group "A" it gives
		// Survey "Budget" for group "A".
		surveyTitle.setText("Survey "+'"'+survey.getTitle()+'"' + 
				(TextUtils.isEmpty(survey.getGroupName()) ? "" : " for group \""+survey.getGroupName()+'"'));		

		return view;	
	}

	public List<Survey> getSurveys(){
		return surveys;
	}


	public void updateCollection(List<Survey> surveys){
		this.surveys=surveys;
		// Without this call the list keeps showing rows from the old count and data.
		notifyDataSetChanged();
	}

}
