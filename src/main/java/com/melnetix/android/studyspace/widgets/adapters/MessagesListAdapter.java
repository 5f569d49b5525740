/*
 * Binds a MessagesCollection to message rows showing avatar, sender name, formatted creation time
 * and subject, plus a reply marker and read/unread styling. Counts and items are read through
 * messages.getMessages() on each call. updateCollection therefore only swaps the collection
 * reference and calls notifyDataSetChanged. getMessages hands the current collection back to
 * callers.
 */
package com.melnetix.android.studyspace.widgets.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Message;
import com.melnetix.android.studyspace.objects.MessagesCollection;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.android.volley.toolbox.NetworkImageView;

public class MessagesListAdapter extends BaseAdapter {


    private Context mCtx;
    private LayoutInflater lInflater;
    private MessagesCollection messages;
    private Utils utils;

    public MessagesListAdapter(Context context, MessagesCollection messagesCollection) {
        utils = new Utils();
        mCtx = context;
        lInflater = (LayoutInflater) mCtx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        messages = messagesCollection;
    }

    @Override
    public int getCount() {
        // Reads the current collection on each call, so it reflects the last updateCollection.
        return messages.getMessages().size();
    }

    @Override
    public Object getItem(int position) {
        return messages.getMessages().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Child views are looked up on every bind rather than cached in a holder.
        if (convertView == null) {
            convertView = lInflater.inflate(R.layout.messages_list_item, parent, false);
        }

        Message message = (Message) getItem(position);

        NetworkImageView icon = (NetworkImageView) convertView.findViewById(R.id.message_avatar);
        TextView ownerName = (TextView) convertView.findViewById(R.id.message_owner);
        TextView date = (TextView) convertView.findViewById(R.id.message_time);
        TextView subject = (TextView) convertView.findViewById(R.id.message_subject);

        // The reply icon shows for every message type except 2. Read/unread styling applies
        // only to type 0; other types are styled as read. Both are set for every row, because
        // the view may be recycled from a message of another type.
        ImageView reply = (ImageView) convertView.findViewById(R.id.message_reply_status);
        // Example: type 1 with repliedId 12 shows the reply icon. Type 2 with the same id, or any
        // type with repliedId 0, hides it.
        boolean isReplied = message.getMessageType() != 2 && message.getRepliedId() != 0;
        reply.setVisibility(isReplied ? View.VISIBLE : View.GONE);

        // Example: a type 0 message whose isRead is false counts as unread, while a type 1 message
        // counts as read whatever isRead returns.
        boolean isRead = message.getMessageType() != 0 || message.isRead();
        // Unread messages get bold sender and subject and a separate date colour. Read ones are
        // reset to normal.
        ownerName.setTypeface(null, isRead ? Typeface.NORMAL : Typeface.BOLD);
        subject.setTypeface(null, isRead ? Typeface.NORMAL : Typeface.BOLD);
        date.setTextColor(mCtx.getResources().getColor(isRead ? R.color.message_date : R.color.message_date_unread));

        ownerName.setText(message.getSenderName());
        date.setText(utils.convertTime(message.getCreatedAt()));
        subject.setText(message.getSubject());

        // The avatar URL is a fixed host prefix plus the message's relative avatar link.
        icon.setImageUrl("https://learning-portal.example"+message.getAvatarLink(), StudyspaceApp.getImageLoader());

        return convertView;
    }

    public MessagesCollection getMessages(){
        return messages;
    }

    /**
     * The passed collection is kept by reference, not copied, so later changes to it show up on
     * the next rebind.
     */
    public void updateCollection(MessagesCollection collection){
        messages = collection;
        notifyDataSetChanged();
    }

}
