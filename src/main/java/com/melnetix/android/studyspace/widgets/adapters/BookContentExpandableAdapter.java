/*
 * Builds a two-level table of contents in an ExpandableListView. Each Chapter in headersList is a
 * group, and its title is the key into childsList, whose chapters become that group's child rows.
 * Group rows show the trimmed title, a help icon when the chapter has questions, and an arrow. The
 * arrow expands or collapses the group through the ExpandableListView given to the constructor, or
 * shows a disabled icon when the group has no children. Child rows show a title and help icon and
 * are selectable, so the list's child click can act on them.
 */
package com.melnetix.android.studyspace.widgets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.objects.Chapter;

import java.util.HashMap;
import java.util.List;

public class BookContentExpandableAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater;
    private Context context;
    private ExpandableListView listView;
    private List<Chapter> headersList;
    /**
     * Keyed by the untrimmed Chapter.getTitle(), while the row shows the trimmed title, so the
     * keys must match getTitle() exactly.
     */
    private HashMap<String, List<Chapter>> childsList;

    public BookContentExpandableAdapter(ExpandableListView listView, List<Chapter> headersList, HashMap<String, List<Chapter>> childsList) {
        // Both the context and the list come from the same view; the list is kept so the arrow can
        // expand or collapse groups directly.
        this.context = listView.getContext();
        this.headersList = headersList;
        this.childsList = childsList;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listView = listView;
    }

    @Override
    public int getGroupCount() {
        return headersList == null ? 0 : headersList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int childCount = 0;
        if (childsList.size() > 0) {
            // Returns 0 when the map is empty or has no entry for this chapter's title. For
            // example, a chapter with no sections gets no children and a disabled arrow.
            List<Chapter> content = childsList.get(headersList.get(groupPosition).getTitle());
            if (content != null) {
                childCount = childsList.get(headersList.get(groupPosition).getTitle()).size();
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
        return childsList.get(headersList.get(groupPosition).getTitle()).get(childPosition);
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
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewholder groupViewholder;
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
        Chapter chapter = (Chapter) getGroup(groupPosition);
        // Visibility is set both ways so a recycled row does not keep a help icon from another
        // chapter.
        groupViewholder.help.setVisibility(chapter.isHasQuestions() ? View.VISIBLE : View.GONE);
        groupViewholder.groupTitle.setText(chapter.getTitle().trim());

        // A group with no children gets the disabled arrow and a non-clickable indicator, so there
        // is nothing to expand.
        if (getChildrenCount(groupPosition) == 0) {
            groupViewholder.expandIndicator.setImageResource(R.drawable.ic_navigation_expand_disabled);
            groupViewholder.expandIndicator.setClickable(false);
        } else {
            groupViewholder.expandIndicator.setImageResource(isExpanded ? R.drawable.ic_navigation_collapse : R.drawable.ic_navigation_expand);
            // A new listener is set on each bind, replacing the one from a recycled row's previous
            // group. It acts on the isExpanded value captured at this bind.
            groupViewholder.expandIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isExpanded) {
                        listView.expandGroup(groupPosition);
                    } else {
                        listView.collapseGroup(groupPosition);
                    }
                }
            });
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewholder childViewholder;
        if (convertView == null) {
            childViewholder = new ChildViewholder();
            convertView = inflater.inflate(R.layout.expandable_group_child_item_layout, parent, false);
            childViewholder.childTitle = (TextView) convertView.findViewById(R.id.tv_expandable_child_title);
            childViewholder.help = (ImageView) convertView.findViewById(R.id.iv_child_help);
            convertView.setTag(childViewholder);
        } else {
            childViewholder = (ChildViewholder) convertView.getTag();
        }
        Chapter childContent = (Chapter) getChild(groupPosition, childPosition);
        childViewholder.childTitle.setText(childContent.getTitle());
        // Set both ways so a recycled child row is reset for the chapter it now shows.
        childViewholder.help.setVisibility(childContent.isHasQuestions() ? View.VISIBLE : View.GONE);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are selectable so the list can report clicks on a chapter's sections.
        return true;
    }

    private static final class GroupViewholder {
        TextView groupTitle;
        ImageView expandIndicator;
        ImageView help;
    }

    private static final class ChildViewholder {
        TextView childTitle;
        ImageView help;
    }

}
