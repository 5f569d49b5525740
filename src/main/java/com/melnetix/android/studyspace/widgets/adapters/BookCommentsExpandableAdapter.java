/*
 * Feeds an ExpandableListView with comments grouped under header strings. Each header in
 * headersList is the key into the comment map, and the list found there gives that group's child
 * rows. Group rows show the header with an arrow that is drawn but not clickable. Child rows show
 * the author, the quoted paragraph, the text, an avatar and the creation time. When the comment's
 * author id matches the stored user id, the row also shows an options button whose popup passes
 * edit and delete to the OnCommentsActionClick callback.
 */
package com.melnetix.android.studyspace.widgets.adapters;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiConstants;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Comment;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.fragments.CommentsPageFragment;
import com.android.volley.toolbox.NetworkImageView;

import java.util.HashMap;
import java.util.List;

public class BookCommentsExpandableAdapter extends BaseExpandableListAdapter implements StudySpaceApiConstants {

    private CommentsPageFragment.OnCommentsActionClick actionClick;
    private LayoutInflater inflater;
    private Utils utils;
    private List<String> headersList;
    /**
     * Keyed by the exact header strings in headersList; a header with no entry here gets zero
     * children rather than failing in getChildrenCount.
     */
    private HashMap<String, List<Comment>> childList;

    public BookCommentsExpandableAdapter(Context context, List<String> headersList, HashMap<String, List<Comment>> bookComments, CommentsPageFragment.OnCommentsActionClick actionClick) {
        this.headersList = headersList;
        childList = bookComments;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.actionClick = actionClick;
        // Used only to format each comment's creation time in getChildView.
        utils = new Utils();
    }

    @Override
    public int getGroupCount() {
        return headersList == null ? 0 : headersList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int childCount = 0;
        // An empty map gives 0 at once; otherwise a header missing from the map also gives 0. For
        // example, headers [A, B] with only A mapped gives B zero children.
        if (childList.size() > 0) {
            List<Comment> comments = childList.get(headersList.get(groupPosition));
            if (comments != null) {
                childCount = childList.get(headersList.get(groupPosition)).size();
            }
        }
        return childCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headersList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Assumes the header has a map entry, which holds for positions below the count from
        // getChildrenCount.
        return childList.get(headersList.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions within a group, so the same id repeats across groups and shifts
        // when data changes; hasStableIds returns false to match.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewholder groupViewholder;
        // Inflates and looks up the row's views only for a new row and caches them in the tag;
        // recycled rows reuse the cached holder.
        if (convertView == null) {
            groupViewholder = new GroupViewholder();
            convertView = inflater.inflate(R.layout.expandable_group_item_layout, parent, false);
            groupViewholder.groupTitle = (TextView) convertView.findViewById(R.id.tv_expandable_group_title);
            groupViewholder.expandIndicator = (ImageView) convertView.findViewById(R.id.iv_expand_indicator);
            groupViewholder.help = (ImageView) convertView.findViewById(R.id.iv_header_question);
            convertView.setTag(groupViewholder);
        } else {
            groupViewholder = (GroupViewholder) convertView.getTag();
        }
        // The arrow is kept non-clickable so a tap reaches the group row, and the list's own group
        // click expands or collapses it.
        groupViewholder.expandIndicator.setClickable(false);
        String chapter = (String) getGroup(groupPosition);
        // The shared group layout has a help icon, which is always hidden for comment headers.
        groupViewholder.help.setVisibility(View.GONE);
        groupViewholder.groupTitle.setText(chapter);
        groupViewholder.expandIndicator.setImageResource(isExpanded ? R.drawable.ic_navigation_collapse : R.drawable.ic_navigation_expand);
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewholder childViewholder;
        // Fetched before inflation so the same comment is bound below, whether the row is new or
        // recycled.
        final Comment comment = (Comment) getChild(groupPosition, childPosition);
        if (convertView == null) {
            childViewholder = new ChildViewholder();
            // Final copy for the listeners, which are made once per inflated row and read
            // viewholder.comment at click time, not the comment of the first bind.
            final ChildViewholder viewholder = childViewholder;
            convertView = inflater.inflate(R.layout.book_comment_list_item, parent, false);
            childViewholder.userName = (TextView) convertView.findViewById(R.id.tv_book_comment_user_name);
            childViewholder.bookText = (TextView) convertView.findViewById(R.id.tv_book_comment_to_text);
            childViewholder.commentText = (TextView) convertView.findViewById(R.id.tv_book_comment_text);
            childViewholder.userAvatar = (NetworkImageView) convertView.findViewById(R.id.book_comment_user_avatar);
            childViewholder.userAvatar.setDefaultImageResId(R.drawable.empty_avatar);
            childViewholder.userAvatar.setErrorImageResId(R.drawable.empty_avatar);
            childViewholder.editComment = (Button) convertView.findViewById(R.id.b_book_comment_edit);
            childViewholder.createAt = (TextView) convertView.findViewById(R.id.tv_book_comment_created_at);
            // The popup is anchored to the edit button and built once per row, with menu items
            // from comment_popup_menu.
            childViewholder.popupMenu = new PopupMenu(inflater.getContext(), childViewholder.editComment);
            childViewholder.popupMenu.inflate(R.menu.comment_popup_menu);
            childViewholder.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_comment_edit:
                            actionClick.onEdit(viewholder.comment);
                            break;
                        case R.id.menu_comment_delete:
                            actionClick.onDelete(viewholder.comment);
                            break;
                    }
                    // Returns true for every item id, so any click is reported as handled even
                    // when no case matches.
                    return true;
                }
            });
            childViewholder.editComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewholder.popupMenu.show();
                }
            });

            convertView.setTag(childViewholder);
        } else {
            childViewholder = (ChildViewholder) convertView.getTag();
        }
        // recycled rows must act on the comment they currently show
        childViewholder.comment = comment;

        // Own comments are the ones whose author id equals the id from
        // PreferenceHelper.getUserId(); only they get the options button and the highlight colour.
        boolean isMineComment = comment.getAuthorId() == Integer.valueOf(PreferenceHelper.getUserId());
        childViewholder.editComment.setVisibility(isMineComment ? View.VISIBLE : View.GONE);
        // Wraps the paragraph in double quotes, so a paragraph Hello shows as "Hello" with the
        // quote marks.
        childViewholder.bookText.setText("\"" + comment.getParagraphText() + "\"");
        childViewholder.userName.setText(comment.getAuthorFullName());
        childViewholder.commentText.setText(comment.getText());
        // Sets the colour in both cases so a recycled row never keeps the other author's colour.
        childViewholder.userName.setTextColor(isMineComment ? inflater.getContext().getResources().getColor(R.color.group_btn_text_color) : inflater.getContext().getResources().getColor(android.R.color.black));

        // With a null or empty path the avatar is cleared, so a recycled row drops the last one.
        if (!TextUtils.isEmpty(comment.getImagePath())) {
            // swap the avatar file name for its ios.jpg variant
            String userFace = "https://library.example" + comment.getImagePath().replaceAll("[a-z,\\w]*\\.(jpg|png)", "ios.jpg");
            // The pattern's class holds letters, digits, underscore and comma but not slashes, so
            // only the last segment changes. For example, /users/7/photo.png becomes
            // /users/7/ios.jpg before the host is prefixed.
            childViewholder.userAvatar.setImageUrl(userFace, StudyspaceApp.getImageLoader());
        } else {
            childViewholder.userAvatar.setImageUrl(null, StudyspaceApp.getImageLoader());
        }

        // Shows the creation time as Utils.convertTime formats it.
        childViewholder.createAt.setText(utils.convertTime(comment.getCreatedAt()));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are not selectable, so the options button and popup are the only actions a
        // comment row offers.
        return false;
    }

    private static final class GroupViewholder {
        TextView groupTitle;
        ImageView expandIndicator;
        ImageView help;
    }

    /**
     * Cached views of one comment row plus the comment currently bound to it, which the popup
     * listener acts on.
     */
    private static final class ChildViewholder {
        TextView userName;
        TextView bookText;
        TextView commentText;
        NetworkImageView userAvatar;
        TextView createAt;
        Button editComment;
        PopupMenu popupMenu;
        Comment comment;
    }
}
