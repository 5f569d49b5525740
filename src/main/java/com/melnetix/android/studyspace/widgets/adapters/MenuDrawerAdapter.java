/*
 * Fills the navigation drawer rows from a title array and a typed array of icon resources, matched
 * by position. Three counters held in fields feed badges on fixed positions. newMessagesCount
 * (position 3) and newSurveysCount (position 4) use the updates badge; newUsersCount (position 2)
 * uses the users badge with a plus sign. Each update method stores its count and calls
 * notifyDataSetChanged so the drawer rebinds. The adapter draws the selection highlight itself
 * only when utils.hasHoneycomb() returns false, using the position stored by setSelectedPosition.
 */
package com.melnetix.android.studyspace.widgets.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.helpers.Utils;

public class MenuDrawerAdapter extends BaseAdapter {

    private Context mCtx;
    private LayoutInflater lInflater;
    private String[] menuTitles;
    private TypedArray menuIcons;
    private int selectedPosition;
    private Utils utils;
    private int newMessagesCount;
    private int newSurveysCount;
    private int newUsersCount;

    public MenuDrawerAdapter(Context context, String[] menuList, TypedArray iconResources) {
        mCtx = context;
        lInflater = (LayoutInflater) mCtx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuTitles = menuList;
        menuIcons = iconResources;
        utils = new Utils();
    }

    @Override
    public int getCount() {
        // The count comes from the menu_drawer_list string array resource, not from menuTitles.
        // The titles and icons passed in must therefore have at least that many entries, or
        // binding a row goes out of range.
        return mCtx.getResources().getStringArray(R.array.menu_drawer_list).length;
    }

    @Override
    public Object getItem(int position) {
        // No row object is exposed; callers work with positions only.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // There is no holder here, so the four child views are looked up on every bind.
            convertView = lInflater.inflate(R.layout.navigation_drawer_list_item, parent, false);
        }

        ImageView icon = (ImageView) convertView.findViewById(R.id.menu_icon);
        TextView menuItemTitle = (TextView) convertView.findViewById(R.id.menu_title);
        TextView updatesCount = (TextView) convertView.findViewById(R.id.menu_updates_count);
        TextView usersCount = (TextView) convertView.findViewById(R.id.menu_users_count);

        menuItemTitle.setText(menuTitles[position]);
        // getResourceId returns 0 when the icon array has no resource at this position.
        icon.setImageResource(menuIcons.getResourceId(position, 0));

        // A badge shows only when its count is above zero; otherwise it is hidden, which also
        // clears a badge left on a recycled row. Example: with newMessagesCount 5, position 3
        // shows "5", and other positions hide the updates badge unless position 4 has surveys.
        if(position == 3 && newMessagesCount > 0){
            updatesCount.setText(String.valueOf(newMessagesCount));
            updatesCount.setVisibility(View.VISIBLE);
        }
        else if(position == 4 && newSurveysCount > 0){
            updatesCount.setText(String.valueOf(newSurveysCount));
            updatesCount.setVisibility(View.VISIBLE);
        }
        else
            updatesCount.setVisibility(View.GONE);

        if(position == 2 && newUsersCount > 0){
            // Example: 7 new users shows "+7".
            usersCount.setText("+"+String.valueOf(newUsersCount));
            usersCount.setVisibility(View.VISIBLE);
        }
        else
            usersCount.setVisibility(View.GONE);


        // When hasHoneycomb() returns true, icon and title state are left untouched here.
        if (!utils.hasHoneycomb())
            toggleItemSelected(position, icon, menuItemTitle);

        return convertView;
    }

    public void updateMessagesCount(int count){
        newMessagesCount = count;
        notifyDataSetChanged();
    }

    public void updateSurveysCount(int count){
        newSurveysCount = count;
        notifyDataSetChanged();
    }

    public void updateNewUsersCount(int count){
        newUsersCount = count;
        notifyDataSetChanged();
    }

    /**
     * This does not call notifyDataSetChanged, so the new highlight appears only once rows are
     * rebound.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    private void toggleItemSelected(int position, ImageView image,TextView title){
        // Both branches set the state, so a recycled row that was once selected is reset.
        if(selectedPosition == position) {
            image.setSelected(true);
            title.setTypeface(null, Typeface.BOLD);
        }
        else {
            image.setSelected(false);
            title.setTypeface(null,Typeface.NORMAL);
        }
    }

}
