/*
 * Token input for message recipients: text the user finishes typing becomes a Recipient through
 * defaultObject, and getViewForObject draws each token, typed or picked, as a small inflated
 * label.
 */
package com.melnetix.android.studyspace.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.objects.Recipient;
import com.tokenautocomplete.TokenCompleteTextView;

/**
 * The view that contains autocomplete list of recipients.
 */
public class RecipientsAutoCompleteView extends TokenCompleteTextView {
    public RecipientsAutoCompleteView(Context context) {
        super(context);
    }

    public RecipientsAutoCompleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RecipientsAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Object object) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Every token object is assumed to be a Recipient; any other type throws
        // ClassCastException here.
        Recipient rec = (Recipient) object;

        // Passing the parent with false attaches nothing; the parent only supplies layout params
        // for the label.
        View view = inflater.inflate(R.layout.recepient_autocomplete_layout, (ViewGroup) getParent(), false);
        TextView tv = (TextView)view.findViewById(R.id.tv_recipient_name);
        if(rec != null) {
            // A suggestion, or a name typed without an at sign, shows the name; a typed email
            // shows the email.
            tv.setText(rec.getEmail());
            if (rec.getCategory() != null || rec.getEmail() == null)
                tv.setText(rec.getName());
        }
        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        //Text with '@' is taken as an email, otherwise as a name
        int index = completionText.indexOf('@');
        Recipient rec = new Recipient();
        if (index == -1) {
            rec.setName(completionText);
        } else {
            rec.setEmail(completionText);
        }
        return rec;
    }
}
