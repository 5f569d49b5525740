package com.melnetix.android.studyspace.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melnetix.android.studyspace.R;

/**
 * Just another popup menu implementation. Dialog used to control book bookmarks, comments, and sharing.
 */

public class BookPopupMenu extends Dialog {
    /**
     * This is the window's own attribute object; show(float, float) writes its y offset before
     * showing.
     */
    private WindowManager.LayoutParams windowParams;
    private OnButtonsClick buttonsClickListener;
    private int mActionBarSize;
    private Button bookMark;

    /**
     * This constructor does not call init, so no content, buttons or position are set up.
     */
    public BookPopupMenu(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public BookPopupMenu(Context context, int theme) {
        super(context, theme);
        init(context);
    }

    public BookPopupMenu(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // get action bar size
        int[] attrs = new int[]{android.R.attr.actionBarSize};
        // The action bar height is read from the theme, or 0 if the theme does not define it.
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs);
        mActionBarSize = (int) typedArray.getDimension(0, 0);
        typedArray.recycle();

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.book_popup_layout, null, false);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);

        bookMark = (Button) view.findViewById(R.id.btn_bookmark);
        Button comments = (Button) view.findViewById(R.id.btn_comment);
        Button shareButton = (Button) view.findViewById(R.id.btn_share);

        bookMark.setOnClickListener(clickListener);
        comments.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);

        // Hide the title area
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hide the dimmed area
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The important part to treat this as a popup
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Set the position
        windowParams = getWindow().getAttributes();
        // With TOP gravity, windowParams.y is measured down from the top edge.
        windowParams.gravity = Gravity.TOP | Gravity.RIGHT;

        // Content is added after requestWindowFeature, which must come before any content is
        // added.
        addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks do nothing until setButtonsClickListener is called.
            if (buttonsClickListener != null) {
                switch (view.getId()) {
                    case R.id.btn_bookmark:
                        buttonsClickListener.onBookmarkClick();
                        break;
                    case R.id.btn_comment:
                        buttonsClickListener.onCommentsClick();
                        break;
                    case R.id.btn_share:
                        buttonsClickListener.onShareClick();
                        break;
                }
            }
        }
    };

    /**
     * Like android.app.Dialog method hide. Calls onDismiss()
     */
    @Override
    public void hide() {
        // Unlike Dialog.hide, this removes the window instead of keeping it for reuse.
        dismiss();
    }

    /**
     * Use this method to put current state to bookmark button.
     * @param hasBookmark - State of current bookmark visibility.
     */
    public void setHasBookmark(boolean hasBookmark) {
        // The selected state is both the button's look and the bookmark state that isHasBookmark
        // returns.
        bookMark.setSelected(hasBookmark);
    }

    /**
     * Gets current state of bookmark state.
     * @return - Is exist bookmark available for current book. True if yes, false - otherwise.
     */
    public boolean isHasBookmark() {
        return  bookMark.isSelected();
    }

    /**
     * r and v are not used; the popup always sits one action bar height below the top.
     */
    public void show(float r, float v) {
        windowParams.y = mActionBarSize;
        show();
    }

    /**
     * Gets current popup menu visibility state.
     * @return - Visibility state, true if visible, false if not.
     */
    public boolean isVisible() {
        return isShowing();
    }

    public void setButtonsClickListener(OnButtonsClick buttonsClickListener) {
        this.buttonsClickListener = buttonsClickListener;
    }

    /**
     * Listener object for processing user clicks.
     */
    public interface OnButtonsClick {
        void onBookmarkClick();

        void onCommentsClick();

        void onShareClick();
    }
}
