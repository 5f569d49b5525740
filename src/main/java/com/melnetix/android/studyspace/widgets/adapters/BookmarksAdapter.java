/*
 * Lists bookmarks from a BookmarkCollection, one row per bookmark showing its text and a creation
 * time formatted by Utils.convertTime. updateCollection replaces the collection and refreshes the
 * list, and getCollection returns the one currently shown.
 */
package com.melnetix.android.studyspace.widgets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.collections.BookmarkCollection;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Bookmark;

public class BookmarksAdapter extends BaseAdapter {

    private Context mCtx;
    private LayoutInflater lInflater;
    private BookmarkCollection bookmarkCollection;
    private Utils utils = new Utils();

    public BookmarksAdapter(Context mainContext, BookmarkCollection bookmarks) {
        mCtx = mainContext;
        lInflater = (LayoutInflater) mCtx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bookmarkCollection = bookmarks;
    }

    @Override
    public int getCount() {
        // A null collection gives zero rows, so getItem and getView are not asked for any
        // position.
        return bookmarkCollection != null ? bookmarkCollection.getBookmarks().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return bookmarkCollection.getBookmarks().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; the two TextViews are looked up again on every
        // bind because no holder is cached.
        if (convertView == null) {
            convertView = lInflater.inflate(R.layout.bookmarks_list_item, parent, false);
        }
        Bookmark bookmark = (Bookmark) getItem(position);
        TextView text = (TextView) convertView.findViewById(R.id.bookmark_text);
        TextView date = (TextView) convertView.findViewById(R.id.bookmark_date);
        text.setText(bookmark.getText());
        date.setText(utils.convertTime(bookmark.getCreatedAt()));
        return convertView;
    }

    public BookmarkCollection getCollection() {
        return bookmarkCollection;
    }

    public void updateCollection(BookmarkCollection collection) {
        this.bookmarkCollection = collection;
        // Notifies the list so it queries getCount and getView again against the new collection.
        notifyDataSetChanged();
    }
}
