/*
 * Builds a book-information dialog from the about_layout view once, at construction, and fills it
 * for a given book each time showAbout is called. The constructor inflates the layout and keeps
 * references to the cover image and the four text views, so showAbout only sets their content and
 * shows the dialog. Passing a null book leaves the dialog hidden.
 */
package com.melnetix.android.studyspace.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Book;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.android.volley.toolbox.NetworkImageView;

/**
 * Provide user with information about current book.
 */

public class AboutDialog extends AlertDialog {

    private Activity mActivity;
    private NetworkImageView bookCover;
    private TextView bookTitle;
    private TextView categoryText;
    private TextView statusText;
    private TextView bookInfo;

    public AboutDialog(Context context) {
        super(context);
        // The context must be an Activity, or this cast throws ClassCastException; the Activity's
        // inflater and string resources are used later.
        mActivity = (Activity) context;
        prepareDialog();
    }

    private void prepareDialog() {
        View aboutView = mActivity.getLayoutInflater().inflate(R.layout.about_layout, null, false);
        bookCover = (NetworkImageView) aboutView.findViewById(R.id.bookCover);
        bookTitle = (TextView) aboutView.findViewById(R.id.bookTitle);
        categoryText = (TextView) aboutView.findViewById(R.id.categoryText);
        statusText = (TextView) aboutView.findViewById(R.id.statusText);
        bookInfo = (TextView) aboutView.findViewById(R.id.bookInfo);

        // Zero spacing on all four sides places the custom view flush against the dialog edges.
        setView(aboutView, 0, 0, 0, 0);
    }

    /**
     * Call dialog when need to show short fact about current book.
     * @param currentBook - Object of current book.
     */
    public void showAbout(Book currentBook) {
        if (currentBook != null) {
            // The cover URL is a fixed base address followed by the book's avatar path, and the
            // image is loaded through the app-wide image loader.
            bookCover.setImageUrl("https://books.example" + currentBook.getLinkToAvatar(), StudyspaceApp.getImageLoader());
            bookTitle.setText(currentBook.getTitle());
            bookInfo.setText(currentBook.getDescription());
            categoryText.setText(currentBook.getCategoryString());
            // The publication date is converted by Utils and then inserted into the published_at
            // format string.
            statusText.setText(String.format(mActivity.getString(R.string.published_at), new Utils().convertToAboutFormat(currentBook
                    .getPublishedAt())));

            show();
        }
    }
}
