/*
 * Binds a list of GroupUser objects to list rows and picks one of two layouts from memberType. The
 * simple-member layout shows avatar, name and email; any other value uses the leader layout, which
 * shows avatar and name only. memberType is fixed for the adapter's lifetime, so a recycled view
 * always carries a ViewHolder of the same shape. groupType only decides whether rows get a
 * background that marks new members. hideUsersEmail sets a flag that getView reads and then
 * triggers a redraw, so it can be called after the list is already on screen.
 */
package com.melnetix.android.studyspace.widgets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiConstants;
import com.melnetix.android.studyspace.objects.GroupUser;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.fragments.GroupDetailFragment;
import com.melnetix.android.studyspace.screens.fragments.UserGroupsFragment;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

public class GroupMembersAdapter extends BaseAdapter implements StudySpaceApiConstants{

    private List<GroupUser> users;
    private LayoutInflater inflater;
    private int groupType;
    private int memberType;
    /**
     * Read only in the simple-member branch; hideUsersEmail sets it and nothing here clears it.
     */
    private boolean hideEmail = false;

    public GroupMembersAdapter(Context context, int memberType, int groupType,  List<GroupUser> users) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.groupType = groupType;
        this.memberType = memberType;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids do not follow a user when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        GroupUser user = (GroupUser) getItem(position);
        // On first inflation the holder is stored in the view's tag, and on recycling it is read
        // back, so findViewById runs once per inflated row.
        if(memberType == GroupDetailFragment.TYPE_SIMPLE_MEMBER) {
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.group_member_list_item, parent, false);
                holder.avatar = (NetworkImageView) convertView.findViewById(R.id.group_member_avatar);
                holder.memberEmail = (TextView) convertView.findViewById(R.id.group_member_email);
                holder.memberName = (TextView) convertView.findViewById(R.id.group_member_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Visibility is set on every bind, not only at inflation, so a recycled row follows
            // the current hideEmail value.
            holder.memberEmail.setVisibility(hideEmail ? View.GONE : View.VISIBLE);
            holder.memberEmail.setText(user.getEmail());
        } else {
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.group_leader_list_item, parent, false);
                holder.avatar = (NetworkImageView) convertView.findViewById(R.id.group_leader_avatar);
                // The leader layout has no email view, so memberEmail stays null in this holder
                // and this branch never touches it.
                holder.memberName = (TextView) convertView.findViewById(R.id.group_leader_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
        }


        // The background is set on every bind because a recycled row may have shown a new member
        // before. For other group types the layout's own background is left alone.
        if(groupType == UserGroupsFragment.TYPE_GROUP) {
            if(user.isNewMember())
                convertView.setBackgroundResource(R.drawable.new_member_selector);
            else
                convertView.setBackgroundResource(R.drawable.group_item_selector);
        }

        // The default image shows while the avatar loads. The URL is a fixed host prefix followed
        // by the user's relative avatar link, and it loads through the app-wide image loader.
        holder.avatar.setDefaultImageResId(R.drawable.empty_avatar);
        holder.avatar.setImageUrl("https://learning-portal.example" + user.getLinkToAvatar(), StudyspaceApp.getImageLoader());
        holder.memberName.setText(user.getUserName());

        return convertView;
    }

    /**
     * notifyDataSetChanged makes the visible rows rebind with the email hidden.
     */
    public void hideUsersEmail(){
        hideEmail = true;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public NetworkImageView avatar;
        public TextView memberEmail;
        public TextView memberName;
    }
}
