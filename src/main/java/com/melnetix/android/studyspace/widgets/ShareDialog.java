/*
 * Shows a share dialog that sends either a book paragraph or a general app message to the
 * clipboard, Twitter, Facebook, email or an in-app message screen. prepareShareDialog must run
 * once to inflate the layout and attach one click listener to all five targets. showDialog then
 * stores the text, book id and paragraph number in fields and shows the dialog. Each click logs an
 * analytics event, runs the matching share method and shows the progress bar. Empty text makes a
 * share method use a default message from resources, while non-empty text gets a link built from
 * the book id and paragraph number.
 */
package com.melnetix.android.studyspace.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.screens.activities.NewMessageActivity;
import com.flurry.android.FlurryAgent;
import com.socialize.api.SocializeSession;
import com.socialize.api.action.share.SocialNetworkShareListener;
import com.socialize.error.SocializeException;
import com.socialize.listener.SocializeAuthListener;
import com.socialize.networks.SocialNetwork;
import com.socialize.networks.SocialNetworkPostListener;
import com.socialize.networks.facebook.FacebookUtils;
import com.socialize.networks.twitter.Tweet;
import com.socialize.networks.twitter.TwitterUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareDialog extends AlertDialog {

    private TextView title;
    private ExpandableTextView mParagraphText;
    private View memberModule;
    private View paragraphModule;
    private ProgressBar mProgress;
    /**
     * Passed to the social, messaging and online-check calls. Only the single-argument constructor
     * sets it, by casting the context.
     */
    private Activity mActivity;
    /**
     * Null or empty means the whole app is being shared. Each share method copies this into a
     * local before substituting defaults, so the field keeps the caller's value.
     */
    private String shareText;
    /**
     * Together with paragraphNumber, this is passed to Utils.generateShareLink, and only when the
     * share text is non-empty.
     */
    private int bookId;
    private int paragraphNumber;

    public ShareDialog(Context context) {
        super(context);
        // The cast throws ClassCastException if the context is not an Activity.
        mActivity = (Activity) context;
    }

    public ShareDialog(Context context, int theme) {
        // Leaves mActivity null, although the Twitter, Facebook, email-free message and
        // online-check paths pass mActivity on.
        super(context, theme);
    }

    public ShareDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Must be called before showDialog, because showDialog and the click handlers use the views
     * looked up here.
     */
    public void prepareShareDialog() {
        // getting view from the share layout
        final LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogLayoutView = inflater.inflate(R.layout.dialog_share_layout, null, false);
        mParagraphText = (ExpandableTextView) dialogLayoutView
                .findViewById(R.id.share_dialog_paragraph);
        TextView mCopy = (TextView) dialogLayoutView.findViewById(R.id.share_copy);
        TextView mTwitter = (TextView) dialogLayoutView.findViewById(R.id.share_twitter);
        TextView mFacebook = (TextView) dialogLayoutView.findViewById(R.id.share_facebook);
        TextView mEmail = (TextView) dialogLayoutView.findViewById(R.id.share_email);
        TextView mGroupMember = (TextView) dialogLayoutView.findViewById(R.id.share_group_member);
        memberModule = dialogLayoutView.findViewById(R.id.share_member_module);
        paragraphModule = dialogLayoutView.findViewById(R.id.share_dialog_paragraph_module);
        mProgress = (ProgressBar) dialogLayoutView.findViewById(R.id.progressBar);
        title = (TextView) dialogLayoutView.findViewById(R.id.tv_share_dialog_title);

        mCopy.setOnClickListener(clickListener);
        mTwitter.setOnClickListener(clickListener);
        mFacebook.setOnClickListener(clickListener);
        mEmail.setOnClickListener(clickListener);
        mGroupMember.setOnClickListener(clickListener);

        // Zero spacing on all four sides lets the inflated layout fill the dialog.
        setView(dialogLayoutView, 0, 0, 0, 0);
        setCanceledOnTouchOutside(true);
        // Dismissal from any path, including a touch outside, clears the paragraph view and hides
        // the progress bar, so the next showDialog starts from a blank view.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mParagraphText.resetText("");
                showProgress(false);
            }
        });
    }

    /**
     * An empty or null paragraph switches to app-share mode. The paragraph and group-member
     * sections are hidden and the title uses share_studyspace instead of share_paragraph.
     */
    public void showDialog(String paragraph, int bookId, int paragraphNumber) {
        shareText = paragraph;
        this.bookId = bookId;
        this.paragraphNumber = paragraphNumber;
        // Only non-empty text is set, because the dismiss listener has already reset the view to
        // empty.
        if (!TextUtils.isEmpty(paragraph)) {
            mParagraphText.setText(paragraph);
        }

        paragraphModule.setVisibility(TextUtils.isEmpty(paragraph) ? View.GONE : View.VISIBLE);
        memberModule.setVisibility(TextUtils.isEmpty(paragraph) ? View.GONE : View.VISIBLE);
        title.setText(TextUtils.isEmpty(paragraph) ? R.string.share_studyspace
                : R.string.share_paragraph);
        show();
    }

    /**
     * One listener serves all five share targets by switching on the clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.share_copy:
                    copyToClipboard();
                    break;
                case R.id.share_twitter:
                    // The event name depends only on whether shareText is null, not on whether it
                    // is empty.
                    FlurryAgent.logEvent(shareText != null ? "Share paragraph on Twitter"
                            : "Share app on Twitter");
                    preparePostToTwitter();
                    break;
                case R.id.share_facebook:
                    FlurryAgent.logEvent(shareText != null ? "Share paragraph on Facebook"
                            : "Share app on Facebook");
                    preparePostToFaceBook();
                    break;
                case R.id.share_email:
                    FlurryAgent.logEvent(shareText != null ? "Share paragraph on email"
                            : "Share app via email");
                    sendEmail();
                    break;
                case R.id.share_group_member:
                    FlurryAgent.logEvent("Share paragraph on Group Members");
                    sendMessage();
                    break;
            }

            // Runs after every branch, so the bar also appears after a share that finished
            // synchronously. The failure callbacks hide it again.
            showProgress(true);
        }
    };

    private void showProgress(boolean isVisible) {
        mProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The link check and linking run on a new thread. An account already linked for write posts at
     * once; otherwise linkForWrite requests write access and posts on success. Error, cancel and
     * auth failure each show share_failed and hide the progress bar.
     */
    private void preparePostToFaceBook() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (FacebookUtils.isLinkedForWrite(mActivity)) {
                    postToFaceBook();
                } else {
                    FacebookUtils.linkForWrite(mActivity, new SocializeAuthListener() {

                        @Override
                        public void onError(SocializeException error) {
                            Toast.makeText(getContext(), R.string.share_failed, Toast.LENGTH_SHORT).show();
                            showProgress(false);
                        }

                        @Override
                        public void onCancel() {
                            Toast.makeText(getContext(), R.string.share_failed, Toast.LENGTH_SHORT).show();
                            showProgress(false);
                        }

                        @Override
                        public void onAuthSuccess(SocializeSession session) {
                            postToFaceBook();
                        }

                        @Override
                        public void onAuthFail(SocializeException error) {
                            Toast.makeText(getContext(), R.string.share_failed, Toast.LENGTH_SHORT).show();
                            showProgress(false);
                        }
                    });
                }
            }
        }).start();
    }

    private void postToFaceBook() {
        final String graphPath = "me/links";
        String shareText = this.shareText;
        String shareUrl = null;
        Map<String, Object> postData = new HashMap<String, Object>();

        // With empty text, facebook_share_text is used and no link is built. With paragraph text,
        // a link is generated from bookId and paragraphNumber, for example book 3, paragraph 12.
        if (TextUtils.isEmpty(shareText)) {
            // The default text and the link go only into this share's own copy of the text.
            shareText = getContext().getString(R.string.facebook_share_text);
        } else {
            shareUrl = Utils.generateShareLink(bookId, paragraphNumber);
        }


        // Without a generated link, the post carries the default message plus a fixed link. With
        // one, it carries only the paragraph link and no message text.
        if (TextUtils.isEmpty(shareUrl)) {
            postData.put("message", shareText);
            postData.put("link", "https://share.example");
        } else {
            postData.put("link", shareUrl);
        }

        // Only a successful post dismisses the dialog. Network error and cancel show share_failed
        // and do not change the progress bar.
        FacebookUtils.post(mActivity, graphPath, postData, new SocialNetworkPostListener() {

            public void onNetworkError(Activity context, SocialNetwork network, Exception error) {
                Toast.makeText(getContext(), R.string.share_failed, Toast.LENGTH_SHORT).show();
            }

            public void onCancel() {
                Toast.makeText(getContext(), R.string.share_failed, Toast.LENGTH_SHORT).show();
            }

            public void onAfterPost(Activity parent, SocialNetwork socialNetwork, JSONObject responseObject) {
                Toast.makeText(getContext(), R.string.shared_successful, Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });
    }

    /**
     * Unlike the Facebook path, this runs on the calling thread. A cancelled link only hides
     * progress with no toast, while error and auth failure also show share_failed.
     */
    private void preparePostToTwitter() {
        if (TwitterUtils.isLinked(mActivity)) {
            postToTwitter();
        } else {
            TwitterUtils.link(mActivity, new SocializeAuthListener() {

                @Override
                public void onError(SocializeException error) {
                    Toast.makeText(getContext(), R.string.share_failed, Toast.LENGTH_SHORT).show();
                    showProgress(false);
                }

                @Override
                public void onCancel() {
                    showProgress(false);
                }

                @Override
                public void onAuthSuccess(SocializeSession session) {
                    postToTwitter();
                }

                @Override
                public void onAuthFail(SocializeException error) {
                    Toast.makeText(getContext(), R.string.share_failed, Toast.LENGTH_SHORT).show();
                    showProgress(false);
                }
            });
        }
    }

    private void postToTwitter() {
        Tweet tweet = new Tweet();
        String shareText = this.shareText;
        String shareUrl = null;

        if (TextUtils.isEmpty(shareText)) {
            // The default text and the link go only into this share's own copy of the text.
            shareText = getContext().getString(R.string.twitter_share_message);
        } else {
            shareUrl = Utils.generateShareLink(bookId, paragraphNumber);
        }

        // The ellipsis is a single char, so dotSize is 1. For example, a 150-char text becomes its
        // first 139 chars plus the ellipsis, 140 in total. Text of 140 chars or fewer is left
        // unchanged.
        final String dot = "\u2026";
        final int tweetSize = 140;
        int mesSize = shareText.length();
        int dotSize = dot.length();

        if (mesSize > tweetSize) {
            shareText = shareText.substring(0, tweetSize - dotSize).concat(dot);
        }

        // When a link exists, the tweet holds only the link, so the trimmed text is posted only
        // for app shares.
        if (TextUtils.isEmpty(shareUrl)) {
            shareUrl = shareText;
        }

        tweet.setText(shareUrl);
        TwitterUtils.tweet(mActivity, tweet, new SocialNetworkShareListener() {
            public void onError(SocializeException error) {
                int message = R.string.share_failed;

                // Strips a leading "Forbidden (403), " prefix so the rest can parse as JSON with
                // an errors array. Any entry with code 187 switches the toast to the duplicate
                // message.
                if (error.getMessage() != null) {
                    String errorString = error.getMessage().replaceFirst("Forbidden \\(403\\), ", "");
                    try {
                        final JSONObject object = new JSONObject(errorString);
                        final JSONArray array = object.getJSONArray("errors");
                        for (int i = 0; i < array.length(); i++) {
                            // 187: Twitter rejected the status as a duplicate
                            if (array.getJSONObject(i).optInt("code") == 187)
                                message = R.string.twitter_duplicate_error;
                        }
                    } catch (JSONException e) {
                        // A message that does not parse keeps the generic share_failed toast.
                        e.printStackTrace();
                    }
                }

                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                showProgress(false);
            }

            public void onAfterPost(Activity parent, SocialNetwork socialNetwork, JSONObject responseObject) {
                Toast.makeText(getContext(), R.string.shared_successful, Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });
    }

    private void sendEmail() {
        // Paragraph shares append the link on a new line, so text "abc" with link L becomes
        // "abc\nL". App shares send email_share_message with no link.
        String shareText = this.shareText;
        String shareUrl = null;
        if (TextUtils.isEmpty(shareText)) {
            // The default text and the link go only into this share's own copy of the text.
            shareText = getContext().getString(R.string.email_share_message);
        } else {
            shareUrl = Utils.generateShareLink(bookId, paragraphNumber);
        }

        if (!TextUtils.isEmpty(shareUrl)) {
            shareText = shareText + "\n" + shareUrl;
        }
        // ACTION_SENDTO with a mailto: URI restricts handlers to email apps, and the chooser lets
        // the user pick among them.
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setType("message/rfc822");
        i.setData(Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.email_share_title));
        i.putExtra(Intent.EXTRA_TEXT, shareText);
        try {
            getContext().startActivity(
                    Intent.createChooser(i,getContext().getString( R.string.send_email)));
            dismiss();
        } catch (ActivityNotFoundException ex) {
            // With no email app installed, the dialog stays open and only a toast is shown.
            Toast.makeText(
                    getContext(),
                    getContext().getString(R.string.no_email_clients_installed),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("deprecation")
    private void copyToClipboard() {
        // Unlike sendEmail, the link is appended in the same branch that builds it, so app shares
        // copy clipboard_share_text alone.
        String shareText = this.shareText;
        String shareUrl = null;
        if (TextUtils.isEmpty(shareText)) {
            // The default text and the link go only into this share's own copy of the text.
            shareText = getContext().getString(R.string.clipboard_share_text);
        } else {
            shareUrl = Utils.generateShareLink(bookId, paragraphNumber);
            shareText = shareText + "\n" + shareUrl;
        }

        // Below Honeycomb only the text clipboard API exists. Newer versions store a ClipData with
        // a label instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(
                    Context.CLIPBOARD_SERVICE);
            clipboard.setText(shareText);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", shareText);
            clipboard.setPrimaryClip(clip);
        }
        // The dialog is dismissed before the toast, and the toast still uses the dialog's context.
        dismiss();
        Toast.makeText(getContext(), getContext().getString(R.string.text_copied_to_clipboard),
                Toast.LENGTH_SHORT).show();
    }

    private void sendMessage() {
        Utils utils = new Utils();
        String shareText = this.shareText;
        // No default text is substituted here, so an app share passes its text through unchanged.
        if (!TextUtils.isEmpty(shareText)) {
            String shareUrl = Utils.generateShareLink(bookId, paragraphNumber);
            shareText = shareText + "\n" + shareUrl;
        }

        // Opening the compose screen requires a connection. Offline, an error dialog appears and
        // the share dialog stays open.
        if (utils.isOnline(mActivity)) {
            Intent intent = new Intent(mActivity, NewMessageActivity.class);
            Bundle bundle = new Bundle();
            // The compose screen receives the text, link included for paragraph shares, under the
            // message_text key.
            bundle.putString("message_text", shareText);
            intent.putExtras(bundle);
            mActivity.startActivity(intent);
            dismiss();
        } else {
            utils.showErrorDialog(mActivity,
                    mActivity.getString(R.string.error_available_online_only));
        }
    }
}
