/*
 * Stateless helpers used across screens. Static relogin reacts to a 401 by clearing stored user
 * data and the Socialize session and restarting at login. The instance methods check the network
 * and input, turn UTC server times into local text, size list views, fill the country spinner and
 * run the avatar flow. The avatar flow needs calls in order: pickPhoto records the target file in
 * PreferenceHelper, and a later setImageFromPath or setImageFromUri reads that stored path.
 */
package com.melnetix.android.studyspace.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiConstants;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.activities.LoginActivity;
import com.melnetix.android.studyspace.screens.fragments.UserProfileFragment;
import com.android.volley.VolleyError;
import com.socialize.Socialize;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Helpers shared by the screens: connectivity, dialogs, validation, server times, avatar pictures
 * and the parsing of the small JSON replies that VolleyJsonRequest hands over.
 */
public class Utils implements StudySpaceApiConstants {

    /**
     * Avatar files in the app folder by picture type: 0 group, 1 organization, 2 user.
     */
    private static final String[] AVATAR_FILES = {"group_avatar.jpg", "organization_avatar.jpg",
            "user_avatar.jpg"};

    /**
     * Longest side, in pixels, of a picture decoded for an avatar preview.
     */
    private static final int AVATAR_PREVIEW_SIZE = 512;

    /**
     * Acts on 401 only; any other error, or one without a response, is left to the caller. The
     * session is cleared as logout does and the login screen replaces every open screen.
     */
    public static void relogin(Context context, VolleyError error) {
        // The status code can only be compared when a response exists; a timeout or no-connection
        // error has networkResponse null.
        if (context == null || error == null || error.networkResponse == null
                || error.networkResponse.statusCode != StudySpaceApiProvider.UNAUTHORIZED) {
            return;
        }
        PreferenceHelper.clearTempUserInfo();
        try {
            // A failure to clear the Socialize session is printed and ignored, so the move to
            // login still happens.
            Socialize.getSocialize().clearSessionCache(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // NEW_TASK lets a non-Activity context start it; CLEAR_TASK closes the screens left behind.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Link to a paragraph of a book, for example https://app.example/shared/12/40.
     */
    public static String generateShareLink(int bookId, int paragraphNumber) {
        // For example, bookId 12 and paragraph 40 append 12/40; the prefix is used as is, so it
        // must supply the slash before the id.
        return SHARE_PARAGRAPH_URL + bookId + "/" + paragraphNumber;
    }

    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, for example in airplane
        // mode; isConnected also rejects a network that is still connecting.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void showErrorDialog(Context context, String message) {
        // The context must be an Activity that is showing; the null listener means OK only
        // dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, null)
                .show();
    }

    public boolean isValidEmail(CharSequence email) {
        // Null is rejected before matching; the platform pattern checks only the form of the
        // address.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The server takes passwords of 6 characters or more.
     */
    public boolean isValidPassword(CharSequence password) {
        // Checks length only: "abcdef" passes, "abcde" fails, and the characters are not checked.
        return password != null && password.length() >= 6;
    }

    public boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /////////////////// Server times ///////////////////

    /**
     * Server times are UTC, like 2015-03-02T10:15:30.000Z; the milliseconds may be absent. Returns
     * null for null, empty or unreadable text.
     */
    private Date parseServerTime(String serverTime) {
        if (serverTime == null) {
            return null;
        }
        // The longer pattern is tried first; text such as 10:15:30Z has no dot after the seconds,
        // so it fails the first pattern and matches the second. parse stops where the pattern
        // ends, so the trailing Z is ignored and never read as a zone.
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss"}) {
            // A new formatter each time because SimpleDateFormat is not thread-safe and holds its
            // time zone; Locale.US keeps the digits ASCII whatever the device language.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Without UTC the text would be read in the device zone, shifting every time by that
            // zone's offset.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(serverTime);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    private String formatServerTime(String serverTime, String pattern) {
        Date date = parseServerTime(serverTime);
        if (date == null) {
            // Unreadable text is shown raw rather than blank; only null becomes the empty string.
            return serverTime == null ? "" : serverTime;
        }
        // The output uses the device zone and language; for example, 10:15 UTC shows as 13:15 on a
        // UTC+3 device.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Local date and time for lists, for example "Mar 2, 2015 13:15". Unreadable text comes back
     * unchanged.
     */
    public String convertTime(String serverTime) {
        return formatServerTime(serverTime, "MMM d, yyyy HH:mm");
    }

    /**
     * Milliseconds since the epoch, or 0 when the text is null, empty or unreadable.
     */
    public long convertTimeToLong(String serverTime) {
        Date date = parseServerTime(serverTime);
        // Unreadable text gives 0, the epoch, so an ascending sort on this value puts those items
        // first.
        return date == null ? 0 : date.getTime();
    }

    /**
     * The publication date for the about dialog, for example "March 2, 2015".
     */
    public String convertToAboutFormat(String publishedAt) {
        return formatServerTime(publishedAt, "MMMM d, yyyy");
    }

    /////////////////// Views ///////////////////

    /**
     * Sets the list's height to the sum of its rows and dividers, so it can sit inside a
     * ScrollView without scrolling itself. Header and footer views count as rows.
     */
    public void calculateListviewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Before layout the width is 0; rows are then measured with no width limit, so text that
        // would wrap is measured on one line.
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row each time; the row is only
            // measured, never attached.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n-1 dividers between them; for example, 3 rows of 48px with a 1px divider
        // give 144 + 2 = 146. max keeps an empty list at 0 rather than at -1 dividers.
        params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }

    /**
     * Builds the country list off the main thread, sorted by the country's name in the current
     * language. Position 0 of both lists is the "Country" prompt, meaning none chosen. The spinner
     * gets the names, then the listener gets names and ISO alpha-2 codes in the same order.
     */
    public void asyncGetCountries(final Spinner spinner,
                                  final UserProfileFragment.IOnCountriesListReady listener) {
        new AsyncTask<Void, Void, TreeMap<String, String>>() {
            @Override
            protected TreeMap<String, String> doInBackground(Void... params) {
                // Keys are display names, so two codes with the same name in this language would
                // keep only the later code; case is ignored when sorting.
                TreeMap<String, String> countries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String code : Locale.getISOCountries()) {
                    // A Locale with an empty language and only a region gives the country's name
                    // in the default language; for example, code DE gives Germany on an English
                    // device.
                    countries.put(new Locale("", code).getDisplayCountry(), code);
                }
                return countries;
            }

            @Override
            protected void onPostExecute(TreeMap<String, String> countries) {
                Context context = spinner.getContext();
                ArrayList<String> names = new ArrayList<>();
                ArrayList<String> codes = new ArrayList<>();
                names.add(context.getString(R.string.hint_country));
                // The empty code pairs with the prompt, so both lists stay the same length and
                // stay aligned by position.
                codes.add("");
                names.addAll(countries.keySet());
                // A TreeMap's keySet and values iterate in the same key order, so names.get(i) and
                // codes.get(i) refer to the same country.
                codes.addAll(countries.values());
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                        android.R.layout.simple_spinner_item, names);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                listener.onReady(names, codes);
            }
        }.execute();
    }

    /////////////////// Avatar pictures ///////////////////

    /**
     * Opens the camera (requestCode 0) or the gallery (requestCode 1) for a picture of the given
     * type (0 group, 1 organization, 2 user). The result comes to host.onActivityResult with the
     * same request code.
     */
    public void pickPhoto(Activity host, int type, int requestCode) {
        host.startActivityForResult(createPickPhotoIntent(type, requestCode), requestCode);
    }

    /**
     * As above; started through the fragment so that the fragment's onActivityResult gets the
     * result.
     */
    public void pickPhoto(Fragment host, int type, int requestCode) {
        host.startActivityForResult(createPickPhotoIntent(type, requestCode), requestCode);
    }

    /**
     * The picture's file in the app folder is stored as the avatar path: the camera writes to it,
     * and setImageFromUri copies a gallery pick into it.
     */
    private Intent createPickPhotoIntent(int type, int requestCode) {
        // type indexes AVATAR_FILES directly, so only 0, 1 or 2 work; any other value throws
        // ArrayIndexOutOfBoundsException.
        File file = new File(StudyspaceApp.getAppFolder(), AVATAR_FILES[type]);
        // The path is saved before the picker opens, so the later calls can find it when the
        // result arrives.
        PreferenceHelper.setAvatarPicPath(file.getPath());
        // Any request code other than 0 opens the gallery.
        if (requestCode == 0) {
            return new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        }
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    }

    /**
     * Shows the picture file, scaled down to at most AVATAR_PREVIEW_SIZE pixels a side. A missing
     * file clears the view.
     */
    public void setImageFromPath(ImageView imageView, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the width and height into options and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // inSampleSize doubles until the longest side fits; for example, a 3000x2000 photo gives
        // 3000, 1500, 750 and then 375, so the sample size is 8 and the bitmap is 375x250.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > AVATAR_PREVIEW_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
    }

    /**
     * Copies the picked picture into the avatar file that pickPhoto chose, for the upload, and
     * shows it.
     */
    public void setImageFromUri(ImageView imageView, Uri uri) {
        // The copy goes to whatever path was stored last, so pickPhoto must have run before this.
        String path = PreferenceHelper.getAvatarPicPath();
        try {
            // The nested try blocks close the output before the input, and each stream is closed
            // even if a read or write fails.
            InputStream in = imageView.getContext().getContentResolver().openInputStream(uri);
            try {
                OutputStream out = new FileOutputStream(path);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A failed copy is only logged; the view then shows whatever file was already at the
            // path.
            Log.e(Utils.class.getSimpleName(), e.toString());
        }
        setImageFromPath(imageView, path);
    }

    /////////////////// Replies ///////////////////

    /**
     * {"success": true}
     */
    public boolean parseSimpleResult(JSONObject jsonObject) {
        // A missing success field gives false.
        return jsonObject.optBoolean("success");
    }

    /**
     * {"message": "..."}: the text shown to the user; empty when absent.
     */
    public String parseStringResult(JSONObject jsonObject) {
        // A non-string value, such as a number, comes back as its text.
        return jsonObject.optString("message");
    }

    /**
     * {"status": "ok", "id": 7}: the status and the answer's id.
     */
    public String[] parseUpdateBookQuestionResponse(JSONObject jsonObject) {
        // Both values come back as text; for example, id 7 gives "7", and a missing field gives an
        // empty string.
        return new String[]{jsonObject.optString("status"), jsonObject.optString("id")};
    }

    public Boolean parseAnswerDeleteResult(JSONObject jsonObject) {
        // Boxes the boolean from parseSimpleResult, so the result is never null.
        return parseSimpleResult(jsonObject);
    }

    /**
     * {"action": "added"} or {"action": "removed"}.
     */
    public String parseFavoriteResponse(JSONObject jsonObject) {
        // Any other action text is returned unchanged; a missing action gives an empty string.
        return jsonObject.optString("action");
    }

    public Boolean parsePurchaseResponse(JSONObject jsonObject) {
        return parseSimpleResult(jsonObject);
    }
}
