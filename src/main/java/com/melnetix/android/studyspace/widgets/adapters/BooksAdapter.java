/*
 * Shows books in one of two row styles chosen by the type field. The horizontal type uses a
 * cover-image row with a price panel, and any other type uses a text-only row. One ViewHolder
 * field is set on each getView call, either from a newly inflated row or from the recycled row's
 * tag, and is then filled with title and price. setAdapterType changes the style and refreshes.
 * Recycled rows of the wrong style are told apart by whether their holder has a cover and are
 * inflated again.
 */
package com.melnetix.android.studyspace.widgets.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiConstants;
import com.melnetix.android.studyspace.objects.Book;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.fragments.StudyFragment;
import com.melnetix.android.studyspace.widgets.CustomNetworkImageView;

import java.util.List;

public class BooksAdapter extends BaseAdapter implements StudySpaceApiConstants {
    private int type;
    /**
     * Shared across calls and valid only within one getView call, after one of the branches has
     * set it.
     */
    private ViewHolder holder;
    private List<Book> books;
    private LayoutInflater inflater;
    /**
     * When true, text-only rows get black title and price text.
     */
    private boolean isFromSearch;

    public BooksAdapter(Context context, int type, List<Book> booksList, boolean isFromSearch) {
        this.type = type;
        this.books = booksList;
        this.isFromSearch = isFromSearch;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setAdapterType(int type) {
        this.type = type;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return books == null ? 0 : books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Book book = (Book) getItem(position);
        if (type == StudyFragment.ADAPTER_TYPE_HORIZONTAL) {

            if (convertView == null) {
                convertView = updateHorizontalViews(parent);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // A recycled text-only row has no cover, so it is replaced by a newly inflated
                // cover row.
                if (holder.cover == null) {
                    convertView = updateHorizontalViews(parent);
                }
            }

            // The price panel shows only for a demo book with a non-zero price; a price of 0 keeps
            // it hidden.
            holder.priceView.setVisibility(book.getPrice() != 0 && book.isDemo() ? View.VISIBLE : View.GONE);
            // Builds the cover URL by prefixing the book's avatar link with the host; the default
            // and error images set at inflation cover loading and failure.
            holder.cover.setImageUrl("https://library.example" + book.getLinkToAvatar(), StudyspaceApp.getImageLoader());

        } else {

            if (convertView == null) {
                convertView = updateVerticalViews(parent);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // After setAdapterType switches away from 0, a recycled cover row is replaced by a
                // newly inflated text-only row.
                if (holder.cover != null) {
                    convertView = updateVerticalViews(parent);
                }
            }
        }

        holder.caption.setText(book.getTitle());

        // A non-zero price gets a "$" prefix only in the vertical type. A price of 0, or any price
        // in the other types, shows as the plain number.
        String price = book.getPrice() != 0 && type == StudyFragment.ADAPTER_TYPE_VERTICAL ? "$" + book.getPrice() : String.valueOf(book.getPrice());
        // The same demo and non-zero rule as the price panel applies to the price text in both row
        // styles.
        holder.price.setVisibility(book.getPrice() != 0 && book.isDemo() ? View.VISIBLE : View.GONE);
        holder.price.setText(price);

        return convertView;
    }

    private View updateVerticalViews(ViewGroup parent) {
        holder = new ViewHolder();
        View convertView = inflater.inflate(R.layout.vertical_book_list_item, parent, false);
        holder.caption = (TextView) convertView.findViewById(R.id.book_title);
        holder.price = (TextView) convertView.findViewById(R.id.book_price);
        // Black text is applied only when a row is inflated, and recycled text-only rows keep it.
        if (isFromSearch) {
            holder.caption.setTextColor(Color.BLACK);
            holder.price.setTextColor(Color.BLACK);
        }
        convertView.setTag(holder);
        return convertView;
    }

    private View updateHorizontalViews(ViewGroup parent) {
        holder = new ViewHolder();
        View convertView = inflater.inflate(R.layout.book_list_item, parent, false);
        holder.cover = (CustomNetworkImageView) convertView.findViewById(R.id.iv_book_cover);
        // Both default and error images use the same cover placeholder, so a missing or failed
        // cover looks the same.
        holder.cover.setDefaultImageResId(R.drawable.cover);
        holder.cover.setErrorImageResId(R.drawable.cover);
        holder.price = (TextView) convertView.findViewById(R.id.book_price);
        holder.caption = (TextView) convertView.findViewById(R.id.book_caption);
        holder.priceView = (LinearLayout) convertView.findViewById(R.id.price_view);
        convertView.setTag(holder);
        return convertView;
    }

    private static class ViewHolder {
        public CustomNetworkImageView cover;
        public TextView price;
        public TextView caption;
        public LinearLayout priceView;
    }
}
