/*
 * Supplies Recipient suggestions for a token autocomplete field. Each row shows the recipient's
 * name, and keepObject decides which recipients survive filtering by matching the typed text.
 * getCount and getItem read the list given to the constructor directly.
 */
package com.melnetix.android.studyspace.widgets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.objects.Recipient;
import com.tokenautocomplete.FilteredArrayAdapter;

import java.util.List;

public class RecipientsAdapter extends FilteredArrayAdapter<Recipient> {

    private List<Recipient> recipientList;
    private LayoutInflater inflater;

    public RecipientsAdapter(Context context, int resource, List<Recipient> recipients) {
        super(context, resource, recipients);
        recipientList = recipients;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return recipientList.size();
    }

    @Override
    public Recipient getItem(int position) {
        return recipientList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recipient_layout, parent, false);
        }

        Recipient rc = getItem(position);
        TextView userName = (TextView) convertView.findViewById(R.id.name);
        userName.setText(rc.getName());

        return convertView;
    }

    @Override
    protected boolean keepObject(Recipient obj, String mask) {
        // Matching is a case-insensitive prefix test against either the name or the email.
        // Example: the mask "Sa" keeps a recipient named "sam", or one whose email starts with
        // "sa", and drops one named "Isaac".
        mask = mask.toLowerCase();
        return obj.getName().toLowerCase().startsWith(mask) || obj.getEmail().toLowerCase().startsWith(mask);
    }
}
