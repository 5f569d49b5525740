/*
 * Shows two lists of Group objects in one list. Approved groups come first; then, only when
 * unApprovedGroups is non-empty, a title row followed by the unapproved groups. getItemViewType
 * maps a flat position onto these three kinds, and getItemPositionByViewType turns an unapproved
 * position back into an index into unApprovedGroups; getItem and getView both build on that
 * mapping. type switches rows between group and organization presentation: icons, default avatar,
 * admin text colour and which two counters are shown. isFromSearch hides the leader count in group
 * mode. Rows of either kind can be recycled into the other, so getView checks the recycled holder
 * with isViewNotCorrect before reusing it.
 */
package com.melnetix.android.studyspace.widgets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiConstants;
import com.melnetix.android.studyspace.objects.Group;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.fragments.UserGroupsFragment;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

public class GroupsAdapter extends BaseAdapter implements StudySpaceApiConstants{
    public static final int VIEW_TYPE_TITLE = 1;
    public static final int VIEW_TYPE_APPROVED = 2;
    public static final int VIEW_TYPE_UNAPPROVED = 3;

    private List<Group> groups;
    private List<Group> unApprovedGroups;
    private LayoutInflater inflater;
    private int type;
    private boolean isFromSearch = false;

    public GroupsAdapter(Context context, List<Group> groups,List<Group> unApprovedGroups, int type, boolean isFromSearch) {
        this.groups = groups;
        this.unApprovedGroups = unApprovedGroups;
        this.type = type;
        this.isFromSearch = isFromSearch;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position){
        // With n approved groups, positions 0 to n-1 are approved, n is the title and anything
        // above is unapproved. Example: 2 approved and 3 unapproved give positions 0–1 approved, 2
        // title and 3–5 unapproved.
        int viewType = VIEW_TYPE_APPROVED;
        if (position == groups.size())
            viewType = VIEW_TYPE_TITLE;
        else if (position > groups.size())
            viewType = VIEW_TYPE_UNAPPROVED;
        return viewType;
    }

    /**
     * For an unapproved position, the index is pos minus the approved count and the one title row.
     * In the example above, positions 3, 4 and 5 give indices 0, 1 and 2. getItem calls this only
     * for unapproved positions.
     */
    public int getItemPositionByViewType(int pos) {
        int itemPos = 0;
        //type approved
        if (pos < groups.size())
            itemPos = pos;
        //type title
        else if(pos == groups.size())
            itemPos = pos+1;
        //type unapproved
        else if(pos > groups.size())
            itemPos = pos - (groups.size()+1);
        return itemPos;
    }


    @Override
    public int getCount() {
        int count = groups.size();
        // The title row is added only together with at least one unapproved group, and a null
        // unApprovedGroups counts as empty. With no unapproved groups the count equals
        // groups.size(), so the title position is never requested.
        if( unApprovedGroups != null && unApprovedGroups.size() > 0){
            count += 1 + unApprovedGroups.size();
        }
        return count;
    }



    @Override
    public Object getItem(int position) {
        int viewType = getItemViewType(position);
        // Approved positions index groups directly. The title row has no data object and yields
        // null, which is why getView never calls getItem for it.
        if(viewType == VIEW_TYPE_APPROVED)
            return groups.get(position);
        else if (viewType == VIEW_TYPE_UNAPPROVED)
            return unApprovedGroups.get(getItemPositionByViewType(position));
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int listItemType = getItemViewType(position);

        // A new view is inflated when there is none to recycle, or when the recycled one was built
        // for the other row kind.
        if (convertView == null || isViewNotCorrect(convertView, listItemType)) {
            holder = new ViewHolder();
            if (listItemType == VIEW_TYPE_APPROVED || listItemType == VIEW_TYPE_UNAPPROVED) {
                convertView = inflater.inflate(R.layout.groups_list_item, parent, false);
                holder.avatar = (NetworkImageView) convertView.findViewById(R.id.group_list_avatar);
                holder.admins = (TextView) convertView.findViewById(R.id.tv_group_admins);
                holder.title = (TextView) convertView.findViewById(R.id.tv_group_title);
                holder.members = (TextView) convertView.findViewById(R.id.tv_group_members);
                holder.icFirst = (ImageView) convertView.findViewById(R.id.group_item_first_icon);
                holder.icSecond = (ImageView) convertView.findViewById(R.id.group_item_second_icon);
                // Styling that depends only on type and isFromSearch is applied once, at
                // inflation. Both fields are fixed for the adapter, so a recycled group row
                // already carries the right styling.
                if(type == UserGroupsFragment.TYPE_GROUP) {
                    holder.avatar.setDefaultImageResId(R.drawable.ic_group);
                    holder.icFirst.setImageResource(R.drawable.ic_member_counter);
                    holder.icSecond.setImageResource(R.drawable.ic_group_leader);
                    holder.admins.setTextColor(convertView.getResources().getColor(R.color.admin_text_color));
                    if (isFromSearch){
                        holder.admins.setVisibility(View.GONE);
                        holder.icSecond.setVisibility(View.GONE);
                    }
                }
                else{
                    holder.avatar.setDefaultImageResId(R.drawable.ic_organization);
                    holder.icFirst.setImageResource(R.drawable.ic_group_counter);
                    holder.icSecond.setImageResource(R.drawable.ic_member_counter);
                    holder.admins.setTextColor(convertView.getResources().getColor(R.color.grey));
                }
            } else if (listItemType == VIEW_TYPE_TITLE){
                // The title layout needs no data binding, so no child views are looked up.
                convertView = inflater.inflate(R.layout.group_item_title, parent, false);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Data is bound on every call, for fresh and recycled rows alike; title rows get none.
        if(listItemType == VIEW_TYPE_APPROVED || listItemType == VIEW_TYPE_UNAPPROVED) {
            Group group = (Group) getItem(position);
            holder.title.setText(group.getName());
            holder.avatar.setImageUrl("https://learning-portal.example" + group.getPicture(), StudyspaceApp.getImageLoader());
            int firstCounter,secondCounter;
            // In group mode, the members view shows the member count and the admins view shows the
            // leader count. Otherwise they show the groups count and the members count.
            if (type == UserGroupsFragment.TYPE_GROUP) {
                firstCounter = group.getGroupMembersCount();
                secondCounter = group.getGroupLeadersCount();
            } else{
                firstCounter = group.getGroupsCount();
                secondCounter = group.getMembersCount();
            }
            holder.members.setText(String.valueOf(firstCounter));
            holder.admins.setText(String.valueOf(secondCounter));
        }

        return convertView;
    }

    // A title row keeps an empty holder, so a holder with views belongs to a group row
    private boolean isViewNotCorrect(View convertView, int listItemType) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Example: a title row recycled for position 0 has a null avatar, so this returns true and
        // getView inflates a group row instead.
        return listItemType == VIEW_TYPE_TITLE
                ? holder.title != null
                : holder.avatar == null || holder.admins == null || holder.members == null || holder.icFirst == null || holder.icSecond == null || holder.title == null;
    }

    private static class ViewHolder {
        public NetworkImageView avatar;
        public TextView title;
        public TextView admins;
        public TextView members;
        public ImageView icFirst;
        public ImageView icSecond;
    }
}
