/*
 * Builds network request objects for the server's REST API: each method turns its arguments into a
 * URL, plus either an encoded query string or a map or list of form fields, and returns a
 * VolleyJsonRequest or MultipartRequest. Each returned request carries the caller's success and
 * error listeners, a class to map the response onto, and a tag from RequestValue, which is
 * unqualified and so lives in this same package. One lazily created instance is shared through
 * getInstance; it keeps no other state between calls. Query strings come from getServerRequestUrl
 * and getRequest, which sort parameters by name and URL-encode the values, while ids, hashes,
 * tickets and box names are concatenated into paths as given. The stored user id and access token
 * are read from PreferenceHelper each time a method needs them, so they reflect whatever is stored
 * when the request is built.
 */
package com.melnetix.android.studyspace.api.studyspace;

import android.text.TextUtils;

import com.melnetix.android.studyspace.collections.BooksCollection;
import com.melnetix.android.studyspace.collections.QuestionCollection;
import com.melnetix.android.studyspace.helpers.MultipartRequest;
import com.melnetix.android.studyspace.helpers.ParseAuthInfo;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.helpers.VolleyJsonRequest;
import com.melnetix.android.studyspace.helpers.VolleyJsonRequestForArray;
import com.melnetix.android.studyspace.objects.Book;
import com.melnetix.android.studyspace.objects.BookProgress;
import com.melnetix.android.studyspace.objects.Bookmark;
import com.melnetix.android.studyspace.objects.Comment;
import com.melnetix.android.studyspace.objects.GroupDetailsCollection;
import com.melnetix.android.studyspace.objects.GroupUpdateResponse;
import com.melnetix.android.studyspace.objects.GroupsCollection;
import com.melnetix.android.studyspace.objects.OrganizationDetailsCollection;
import com.melnetix.android.studyspace.objects.OrganizationsCollection;
import com.melnetix.android.studyspace.objects.SurveyDetailsCollection;
import com.melnetix.android.studyspace.screens.activities.BookActivity;
import com.melnetix.android.studyspace.screens.activities.LoginActivity;
import com.melnetix.android.studyspace.screens.activities.MessagesActivity;
import com.melnetix.android.studyspace.screens.fragments.BookCommentsFragment;
import com.melnetix.android.studyspace.screens.fragments.BookmarksFragment;
import com.melnetix.android.studyspace.screens.fragments.CreateAccountFragment;
import com.melnetix.android.studyspace.screens.fragments.GroupDetailFragment;
import com.melnetix.android.studyspace.screens.fragments.MessageDetailsFragment;
import com.melnetix.android.studyspace.screens.fragments.MessagesFragment;
import com.melnetix.android.studyspace.screens.fragments.NewMessageFragment;
import com.melnetix.android.studyspace.screens.fragments.NewPassFragment;
import com.melnetix.android.studyspace.screens.fragments.PurchaseHistoryFragment;
import com.melnetix.android.studyspace.screens.fragments.RestorePassFragment;
import com.melnetix.android.studyspace.screens.fragments.SearchFragment;
import com.melnetix.android.studyspace.screens.fragments.SurveysListFragment;
import com.melnetix.android.studyspace.screens.fragments.UserProfileFragment;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class StudySpaceApiProvider implements StudySpaceApi {

    /**
     * Public constant holding the HTTP status code 401, Unauthorized.
     */
    public static final int UNAUTHORIZED = 401;

    /**
     * The shared instance; it is null until the first getInstance call creates it, and nothing in
     * this class replaces it afterwards.
     */
    private static StudySpaceApiProvider studySpaceApiProvider;

    /**
     * Private so that instances can only be obtained through getInstance.
     */
    private StudySpaceApiProvider() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static StudySpaceApiProvider getInstance() {
        if (studySpaceApiProvider == null) {
            studySpaceApiProvider = new StudySpaceApiProvider();
        }
        return studySpaceApiProvider;
    }

    /**
     * compose request to server with arguments
     *
     * @param requestParams arguments passed to request
     * @return composed string to send to server
     */
    private String getServerRequestUrl(TreeMap<String, String> requestParams) {
        // A null map is swapped for an empty one, so callers may pass null; getRequest then
        // returns an empty string and the base URL they append it to stays unchanged.
        if (requestParams == null) {
            requestParams = new TreeMap<>();
        }
        return getRequest(requestParams);
    }

    /**
     * Builds a query string in key order, because a TreeMap iterates its keys sorted; the first
     * pair is prefixed with ? and each later one with &. Values are URL-encoded as UTF-8, so
     * spaces become +, but keys are appended as they are. Example: {type=T, q=a b} yields
     * ?q=a+b&type=T. An empty map yields an empty string.
     */
    private String getRequest(TreeMap<String, String> params) {
        StringBuilder request = new StringBuilder();
        boolean isFirstParam = true;
        for (String requestParamName : params.keySet()) {
            String value = params.get(requestParamName);
            // The null check keeps URLEncoder.encode from ever being called with a null value.
            if (value != null) {
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                    // UTF-8 is always available
                }
            }
            request.append(isFirstParam ? "?" : "&").append(requestParamName).append("=").append(value);
            // Cleared after the first pair so that only that pair gets the ? prefix.
            isFirstParam = false;
        }
        return request.toString();
    }

    /**
     * Sends the credentials as form fields in a POST body, not in the query string, under nested
     * user[...] field names. The response is mapped with the LoginActivity class and tagged
     * RequestValue.LoginActivity.
     */
    public VolleyJsonRequest loginUser(String email, String password, Response.Listener listener, Response.ErrorListener errorListener) {
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("user[email]", email);
        mParams.put("user[password]", password);
        return new VolleyJsonRequest<LoginActivity>(Request.Method.POST, "https://reader-api.example/users/sign_in.json", LoginActivity.class,
                RequestValue.LoginActivity, listener, errorListener, "/users/sign_in.json", mParams);
    }

    /**
     * POSTs a new account with the same nested user[...] field names as loginUser. The user[tos]
     * field is hard-coded to on, so callers cannot send any other value for it.
     */
    public VolleyJsonRequest registerUser(String firstName, String lastName, String email, String password, Response.Listener listener, Response.ErrorListener errorListener) {
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("user[first_name]", firstName);
        mParams.put("user[last_name]", lastName);
        mParams.put("user[email]", email);
        mParams.put("user[password]", password);
        mParams.put("user[tos]", "on");
        return new VolleyJsonRequest<>(Request.Method.POST, "https://reader-api.example/users.json", CreateAccountFragment.class, RequestValue.CreateAccountFragment,
                listener, errorListener, "/users.json", mParams);
    }

    /**
     * Unlike loginUser, every value goes into the query string built by getServerRequestUrl, and
     * the request uses the constructor form that takes no HTTP method and no form map.
     */
    public VolleyJsonRequest loginWithFacebook(String email, String firstName, String lastName,
                                               String gender, Response.Listener listener, Response.ErrorListener errorListener) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("email", email);
        // Name and gender are sent only when firstName is non-empty, and then lastName and gender
        // are added even if they are null or empty. Example: with only an email the URL ends
        // ?email=..., while a full set sorts to ?email=...&first_name=...&gender=...&last_name=...
        if (!TextUtils.isEmpty(firstName)) {
            params.put("first_name", firstName);
            params.put("last_name", lastName);
            params.put("gender", gender);
        }
        return new VolleyJsonRequest<>("https://reader-api.example/users/auth/facebook/callback.json" +
                getServerRequestUrl(params), LoginActivity.class, RequestValue.LoginActivity, listener, errorListener);
    }

    /**
     * POSTs just the email to the password endpoint; changePassword uses the same URL but with
     * PUT.
     */
    public VolleyJsonRequest restorePassword(
            String email, Response.Listener listener, Response.ErrorListener errorListener) {
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("user[email]", email);
        String url = "https://reader-api.example/users/password.json";
        return new VolleyJsonRequest<>(Request.Method.POST, url, RestorePassFragment.class,
                RequestValue.RestorePassFragment, listener, errorListener, "/users/password.json", mParams);
    }

    /**
     * PUTs the new password together with the reset token. The same password fills both
     * user[password] and user[password_confirmation], so the two fields always match.
     */
    public VolleyJsonRequest changePassword(String password, String token,
                                            Response.Listener listener, Response.ErrorListener errorListener) {
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("user[reset_password_token]", token);
        mParams.put("user[password]", password);
        mParams.put("user[password_confirmation]", password);
        String url = "https://reader-api.example/users/password.json";
        return new VolleyJsonRequest<>(Request.Method.PUT, url, NewPassFragment.class,
                RequestValue.NewPassFragment, listener, errorListener, "/users/password.json", mParams);
    }

    /**
     * The user id is read from PreferenceHelper when this runs and is concatenated into the path
     * as it is.
     */
    public VolleyJsonRequest getPurchases(Response.Listener listener, Response.ErrorListener errorListener) {
        // Fetches the stored user's order history without any parameters.
        String url = "https://reader-api.example/users/" + PreferenceHelper.getUserId()
                + "/orders_history.json";
        return new VolleyJsonRequest<>(url, PurchaseHistoryFragment.class,
                RequestValue.PurchaseHistoryFragment, listener, errorListener);
    }

    /**
     * Fixed URL with no parameters; the response maps onto BooksCollection and is tagged
     * RequestValue.BookList.
     */
    @Override
    public VolleyJsonRequest getBooksList(Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/books.json";
        return new VolleyJsonRequest<>(url, BooksCollection.class,
                RequestValue.BookList, listener, errorListener);
    }

    /**
     * The id is converted with String.valueOf and placed in the path, so id 42 gives
     * .../books/42.json.
     */
    public VolleyJsonRequest getBookById(int id, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/books/" + String.valueOf(id) + ".json";
        return new VolleyJsonRequest<>(url, Book.class,
                RequestValue.GetBook, listener, errorListener);
    }

    /**
     * The book id from the progress object goes in the path, and only its current hash is sent as
     * a form field. The request is tagged with the BookActivity class and
     * RequestValue.UpdateBookProgress.
     */
    public VolleyJsonRequest updateBookProgress(BookProgress bookProgress, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/books/" +
                String.valueOf(bookProgress.getBookId()) + "/book_progresses.json";
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("book_progress[current_hash]", bookProgress.getCurrentHash());
        return new VolleyJsonRequest<>(Request.Method.POST, url, BookActivity.class,
                RequestValue.UpdateBookProgress, listener, errorListener, "update_progress", mParams);
    }

    /**
     * Lists the bookmarks of one book; the response is tagged RequestValue.Bookmarks, like every
     * other bookmark call here.
     */
    public VolleyJsonRequest getBookmarks(int bookId, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/books/" +
                String.valueOf(bookId) + "/bookmarks.json";
        return new VolleyJsonRequest<>(url, BookmarksFragment.class,
                RequestValue.Bookmarks, listener, errorListener);
    }

    /**
     * Deletes one bookmark by putting its hash into the path without encoding it. An empty,
     * non-null form map is passed.
     */
    public VolleyJsonRequest deleteBookmark(
            int bookId, String hash, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/books/" +
                String.valueOf(bookId) + "/bookmarks/" + hash + ".json";
        return new VolleyJsonRequest<>(Request.Method.DELETE, url, BookmarksFragment.class,
                RequestValue.Bookmarks, listener, errorListener, "delete_bookmark", new HashMap<String, String>());
    }

    /**
     * Deletes several bookmarks in one request: each hash becomes a field bookmark_hashes[hash]
     * whose value is that same hash. Because the map is keyed by field name, a hash listed twice
     * is sent once. An empty list sends no fields, and a null list throws when the loop iterates
     * it. Example: [a1, b2] gives bookmark_hashes[a1]=a1 and bookmark_hashes[b2]=b2.
     */
    public VolleyJsonRequest deleteBookmarks(
            int bookId, List<String> bookmarkHashes, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/books/" +
                String.valueOf(bookId) + "/bookmarks";
        Map<String, String> mParams = new HashMap<>();
        for (String hash : bookmarkHashes) {
            mParams.put("bookmark_hashes[" + hash + "]", hash);
        }
        return new VolleyJsonRequest<>(Request.Method.DELETE, url, BookmarksFragment.class,
                RequestValue.Bookmarks, listener, errorListener, "delete_bookmarks", mParams);
    }

    /**
     * The book id for the path is taken from the bookmark itself. The paragraph number is sent as
     * decimal text, and the hash and text are sent unchanged.
     */
    public VolleyJsonRequest postBookmark(
            Bookmark bookmark, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/books/" + String.valueOf(bookmark.getBookId()) +
                "/bookmarks.json";
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("bookmark[hash]", bookmark.getHash());
        mParams.put("bookmark[paragraph_number]", String.valueOf(bookmark.getParagraphNumber()));
        mParams.put("bookmark[text]", bookmark.getText());
        return new VolleyJsonRequest<>(Request.Method.POST, url, BookmarksFragment.class,
                RequestValue.Bookmarks, listener, errorListener, "post_bookmark", mParams);
    }

    /**
     * Fetches the comments of one book; the response is tagged RequestValue.GetComments with the
     * BookCommentsFragment class.
     */
    public VolleyJsonRequest getComments(int bookId, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/books/" +
                String.valueOf(bookId) + "/comments.json";
        return new VolleyJsonRequest<>(url, BookCommentsFragment.class,
                RequestValue.GetComments, listener, errorListener);
    }

    /**
     * The query always holds q and type, and TreeMap order puts q first. So searching type T for
     * war and peace gives search.json?q=war+and+peace&type=T.
     */
    public VolleyJsonRequest getSearchResults(String type, String searchedText,
                                              Response.Listener listener, Response.ErrorListener errorListener) {
        int pageNumber = 1;
        int itemsPerPage = 30;
        boolean usePages = false;
        String url = "https://reader-api.example/search.json";
        TreeMap<String, String> params = new TreeMap<>();
        params.put("q", searchedText);
        params.put("type", type);
        if (usePages) {
            params.put("direction", "asc");
            params.put("per_page", String.valueOf(itemsPerPage));
            params.put("page", String.valueOf(pageNumber));
        }
        // The type string is also passed as the first constructor argument, in addition to
        // appearing in the query.
        return new VolleyJsonRequest<>(type,
                url + getServerRequestUrl(params), SearchFragment.class, RequestValue.SearchFragment, listener, errorListener);
    }

    /**
     * Adds a page parameter only for pages above 1, so page 1, 0 or a negative number leaves the
     * URL as the box path alone. Example: page 3 gives .../messages/<boxType>?page=3. boxType is
     * appended without encoding and without a .json suffix.
     */
    public VolleyJsonRequest getMessages(String boxType, Response.Listener listener,
                                         Response.ErrorListener errorListener, int page) {
        TreeMap<String, String> params = new TreeMap<>();
        if (page > 1) {
            params.put("page", String.valueOf(page));
        }
        String url = "https://reader-api.example/messages/" + boxType
                + (page > 1 ? getServerRequestUrl(params) : "");
        return new VolleyJsonRequest<>(url,
                MessagesFragment.class, RequestValue.MessagesFragment, listener, errorListener);
    }

    /**
     * Fetches one message by its numeric id.
     */
    public VolleyJsonRequest getMessageById(int id, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/messages/" + String.valueOf(id) + ".json";
        return new VolleyJsonRequest<>(url, MessageDetailsFragment.class,
                RequestValue.MessageDetailsFragment, listener, errorListener);
    }

    /**
     * Sends a DELETE with an empty form map. It uses the same class and RequestValue tag as
     * getMessageById.
     */
    public VolleyJsonRequest deleteMessage(int id, Response.Listener listener, Response.ErrorListener errorListener) {
        Map<String, String> mParams = new HashMap<String, String>();
        String url = "https://reader-api.example/messages/" + String.valueOf(id) + ".json";
        return new VolleyJsonRequest<>(Request.Method.DELETE, url, MessageDetailsFragment.class,
                RequestValue.MessageDetailsFragment, listener, errorListener, "delete_message", mParams);
    }

    /**
     * Also uses DELETE, here on the message's recovery sub-path, with an empty form map.
     */
    public VolleyJsonRequest recoverMessage(int id, Response.Listener listener, Response.ErrorListener errorListener) {
        Map<String, String> mParams = new HashMap<String, String>();
        String url = "https://reader-api.example/messages/" + String.valueOf(id) +
                "/recovery.json";
        return new VolleyJsonRequest<>(Request.Method.DELETE, url, MessageDetailsFragment.class,
                RequestValue.MessageDetailsFragment, listener, errorListener, "recover_message", mParams);
    }

    /**
     * Uses the constructor form that takes no HTTP method and no form map.
     */
    public VolleyJsonRequest emptyMessagesTrash(Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/messages/empty_trash.json";
        return new VolleyJsonRequest<>(url, MessagesActivity.class, RequestValue.MessagesActivity, listener, errorListener);
    }

    /**
     * Uses a list of name/value pairs because the recipient fields repeat one key per id, which a
     * map keyed by name could not hold. When replyingMessageId is above 0, the message goes to the
     * reply path and both recipient lists are never read, so they may be null. Otherwise both
     * lists are iterated and must be non-null. Example: users [5, 9] and group [2] give two
     * message[recipient_ids][] entries and one message[group_ids][] entry.
     */
    public VolleyJsonRequest sendNewMessage(
            int replyingMessageId, List<Integer> recipientsUsers, List<Integer> recipientGroups,
            String newMessageSubject, String newMessageContent, Response.Listener listener, Response.ErrorListener errorListener) {
        String url;
        List<NameValuePair> params = new ArrayList<>();
        if (replyingMessageId > 0) {
            url = "https://reader-api.example/messages/" + String.valueOf(replyingMessageId)
                    + "/reply.json";
        } else {
            url = "https://reader-api.example/messages.json";
            for (int userId : recipientsUsers) {
                params.add(new BasicNameValuePair("message[recipient_ids][]", String.valueOf(userId)));
            }
            for (int groupId : recipientGroups) {
                params.add(new BasicNameValuePair("message[group_ids][]", String.valueOf(groupId)));
            }
        }
        // Subject and text are added in both branches, after any recipient entries.
        params.add(new BasicNameValuePair("message[subject]", newMessageSubject));
        params.add(new BasicNameValuePair("message[text]", newMessageContent));
        // VolleyJsonRequestForArray is the request type here that takes the pair list. Since it is
        // returned as a VolleyJsonRequest, it is a subtype of it.
        return new VolleyJsonRequestForArray<>(Request.Method.POST, url, NewMessageFragment.class,
                RequestValue.NewMessageFragment, listener, errorListener, "new_message", params);
    }

    /**
     * Invites one email address to a group or to an organization. The leader field is 1 for every
     * organization invitation and follows isLeader only for group invitations. The id goes under
     * group_id or organization_id to match. Example: forGroup false with isLeader false still
     * sends leader=1.
     */
    public VolleyJsonRequest sendInvitation(
            String email, boolean forGroup, int id, boolean isLeader, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/invitations.json";
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("email", email);
        mParams.put("leader", forGroup ? (isLeader ? "1" : "0") : "1");
        mParams.put(forGroup ? "group_id" : "organization_id", String.valueOf(id));
        return new VolleyJsonRequest<>(Request.Method.POST, url, GroupDetailFragment.class,
                RequestValue.SendInvitation, listener, errorListener, "send_invitation", mParams);
    }

    public VolleyJsonRequest acceptInvitation(String ticket, Response.Listener listener, Response.ErrorListener errorListener) {
        // ticket is placed in the path without encoding, so it must be URL-safe.
        String url = "https://reader-api.example/invitation/" + ticket + ".json";
        // Uses the constructor form with a leading name string and no HTTP method or form map;
        // declineInvitation differs only in its path and that string.
        return new VolleyJsonRequest<>("accept_invitation", url, MessagesActivity.class, RequestValue.MessagesActivity, listener, errorListener);
    }

    public VolleyJsonRequest declineInvitation(String ticket, Response.Listener listener, Response.ErrorListener errorListener) {
        // ticket is placed in the path without encoding here as well.
        String url = "https://reader-api.example/invitations/" + ticket + "/decline.json";
        return new VolleyJsonRequest<>("decline_invitation", url, MessagesActivity.class, RequestValue.MessagesActivity, listener, errorListener);
    }

    /**
     * The search term is URL-encoded into ?term=..., so ann lee becomes ?term=ann+lee.
     */
    public VolleyJsonRequest getRecipients(
            String term, Response.Listener listener, Response.ErrorListener errorListener) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("term", term);
        String url = "https://reader-api.example/search/recipients.json"
                + getServerRequestUrl(params);
        return new VolleyJsonRequest<>("get_recipients", url, NewMessageFragment.class,
                RequestValue.NewMessageFragment, listener, errorListener);
    }

    /**
     * The leading /groups.json string is passed alongside the full URL, the same way
     * getOrganizationsList passes /organizations.json.
     */
    @Override
    public VolleyJsonRequest getGroupsList(Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/groups.json";
        return new VolleyJsonRequest<>("/groups.json", url, GroupsCollection.class, RequestValue.GroupsCollection, listener, errorListener);
    }

    @Override
    public VolleyJsonRequest getOrganizationsList(Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/organizations.json";
        return new VolleyJsonRequest<>("/organizations.json", url, OrganizationsCollection.class, RequestValue.OrganizationsCollection, listener, errorListener);
    }

    /**
     * The id is appended directly to the path. The response maps onto GroupDetailsCollection, the
     * same type the join, leave, edit and create group calls use.
     */
    @Override
    public VolleyJsonRequest getGroupDetails(
            int groupId, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/groups/" + groupId + ".json";
        return new VolleyJsonRequest<>(url, GroupDetailsCollection.class, RequestValue.GroupDetailsCollection, listener, errorListener);
    }

    /**
     * Same shape as getGroupDetails, but for organizations, mapping onto
     * OrganizationDetailsCollection.
     */
    @Override
    public VolleyJsonRequest getOrganizationDetails(
            int organizationId, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/organizations/" + organizationId + ".json";
        return new VolleyJsonRequest<>(url, OrganizationDetailsCollection.class,
                RequestValue.OrganizationDetailsCollection, listener, errorListener);
    }

    /**
     * Calls getRequest directly, since this map is never null. Example: group 12 and user 7 give
     * .../groups/12/kick_member.json?user_id=7. approveUserRequest and rejectUserRequest build the
     * same shape with approve.json and reject.json.
     */
    @Override
    public VolleyJsonRequest kickUserFromGroup(
            int groupId, int userId, Response.Listener listener, Response.ErrorListener errorListener) {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("user_id", String.valueOf(userId));
        String url = "https://reader-api.example/groups/" + groupId +
                "/kick_member.json" + getRequest(map);
        return new VolleyJsonRequest<>(url, GroupUpdateResponse.class, RequestValue.GroupUpdateResponse, listener, errorListener);
    }

    @Override
    public VolleyJsonRequest approveUserRequest(
            int groupId, int userId, Response.Listener listener, Response.ErrorListener errorListener) {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("user_id", String.valueOf(userId));
        String url = "https://reader-api.example/groups/" + groupId +
                "/approve.json" + getRequest(map);
        return new VolleyJsonRequest<>(url, GroupUpdateResponse.class, RequestValue.GroupUpdateResponse, listener, errorListener);
    }

    @Override
    public VolleyJsonRequest rejectUserRequest(int groupId, int userId, Response.Listener listener, Response.ErrorListener errorListener) {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("user_id", String.valueOf(userId));
        String url = "https://reader-api.example/groups/" + groupId +
                "/reject.json" + getRequest(map);
        return new VolleyJsonRequest<>(url, GroupUpdateResponse.class, RequestValue.GroupUpdateResponse, listener, errorListener);
    }

    /**
     * The stored access token is added to the URL by plain concatenation, so it is not
     * URL-encoded. The picture file and params are handed to MultipartRequest, using the form that
     * takes no HTTP method argument.
     */
    @Override
    public MultipartRequest saveUserProfile(File picture, HashMap<String, String> params,
                                            Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/users.json"
                + "?auth_token=" + PreferenceHelper.getAccessToken();
        return new MultipartRequest<>("/users.json", url, ParseAuthInfo.class,
                RequestValue.ParseAuthInfo, params, picture, listener, errorListener);
    }

    /**
     * groupId appears only in the path. params and the picture go to MultipartRequest unchanged,
     * with no HTTP method argument, whereas createGroup passes POST.
     */
    @Override
    public MultipartRequest editGroupData(
            File picture, int groupId, HashMap<String, String> params, Response.Listener listener, Response.ErrorListener errorListener) {

        String url = "https://reader-api.example/groups/" + groupId +
                ".json";

        return new MultipartRequest<>("/groups/", url, GroupDetailsCollection.class,
                RequestValue.GroupDetailsCollection, params, picture, listener, errorListener);
    }

    /**
     * Mirrors editGroupData for organizations, mapping the response onto
     * OrganizationDetailsCollection.
     */
    @Override
    public MultipartRequest editOrganizationData(
            File picture, int organizationId, HashMap<String, String> params, Response.Listener listener, Response.ErrorListener errorListener) {

        // The organization id is used only in the path.
        String url = "https://reader-api.example/organizations/" + organizationId +
                ".json";

        return new MultipartRequest<>("/organizations/", url, OrganizationDetailsCollection.class,
                RequestValue.OrganizationDetailsCollection, params, picture, listener, errorListener);
    }

    /**
     * Join and leave both use the constructor form with no method and no form map, and map the
     * response onto GroupDetailsCollection.
     */
    @Override
    public VolleyJsonRequest joinGroup(
            int groupId, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/groups/" + groupId +
                "/join.json";
        return new VolleyJsonRequest<>(url, GroupDetailsCollection.class, RequestValue.GroupDetailsCollection, listener, errorListener);
    }

    @Override
    public VolleyJsonRequest leaveGroup(
            int groupId, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/groups/" + groupId +
                "/leave.json";
        return new VolleyJsonRequest<>(url, GroupDetailsCollection.class, RequestValue.GroupDetailsCollection, listener, errorListener);
    }

    /**
     * Name, description and zip code are always put in the map, even if null, while country is
     * added only when it is non-empty. The map, the picture and POST are then passed to
     * MultipartRequest.
     */
    @Override
    public MultipartRequest createGroup(
            String name, String description, String zipCode, String country, File picture, Response.Listener listener, Response.ErrorListener errorListener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("group[name]", name);
        map.put("group[description]", description);
        map.put("group[address_attributes][zipcode]", zipCode);
        if (!TextUtils.isEmpty(country)) {
            map.put("group[address_attributes][country]", country);
        }
        String url = "https://reader-api.example/groups.json";
        return new MultipartRequest<>(Request.Method.POST,
                "/groups/", url, GroupDetailsCollection.class,
                RequestValue.GroupDetailsCollection, map, picture, listener, errorListener);
    }

    /**
     * POSTs to the organizations collection, while editOrganizationData sends to a single
     * organization's path with no method argument.
     */
    @Override
    public MultipartRequest createOrganization(
            File picture, HashMap<String, String> params, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/organizations.json";
        // params is passed as the form fields unchanged.
        return new MultipartRequest<>(Request.Method.POST,
                "/organizations/", url, OrganizationDetailsCollection.class,
                RequestValue.OrganizationDetailsCollection, params, picture, listener, errorListener);
    }

    /**
     * Registers the device token along with an android=true flag. The URL has no .json suffix, and
     * the response maps onto Boolean. null is passed for the string argument that other calls fill
     * with a name or path.
     */
    @Override
    public VolleyJsonRequest postGcmToken(String token, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/users/set_device_token";
        HashMap<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("android", "true");
        return new VolleyJsonRequest<>(Request.Method.POST, url,
                Boolean.class, RequestValue.Boolean, listener, errorListener, null, map);
    }

    /**
     * Fetches one survey by id into SurveyDetailsCollection.
     */
    @Override
    public VolleyJsonRequest getSurveyDetails(
            int surveyId, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/surveys/" + surveyId + ".json";
        return new VolleyJsonRequest<>(url, SurveyDetailsCollection.class,
                RequestValue.SurveyDetailsCollection, listener, errorListener);
    }

    /**
     * Deletes by id, passing null for both the string argument and the form map; deleteGroup does
     * the same for groups.
     */
    @Override
    public VolleyJsonRequest deleteOrganization(int organizationId, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/organizations/" + organizationId + ".json";
        return new VolleyJsonRequest<>(Request.Method.DELETE, url, Boolean.class,
                RequestValue.Boolean, listener, errorListener, null, null);
    }

    @Override
    public VolleyJsonRequest deleteGroup(int groupId, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/groups/" + groupId + ".json";
        return new VolleyJsonRequest<>(Request.Method.DELETE, url, Boolean.class,
                RequestValue.Boolean, listener, errorListener, null, null);
    }

    /**
     * Fixed URL with no parameters; the response is tagged RequestValue.SurveysListFragment.
     */
    public VolleyJsonRequest getSurveyList(Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/surveys.json";
        return new VolleyJsonRequest<>(url, SurveysListFragment.class,
                RequestValue.SurveysListFragment, listener, errorListener);
    }

    /**
     * Reads orderId and productId from the purchase JSON with optString, which returns a default
     * instead of throwing when a key is absent. Unlike saveUserProfile, the access token goes in
     * the form body as auth_token rather than in the URL.
     */
    public VolleyJsonRequest postCheckout(JSONObject jsonObject, Response.Listener listener,
                                          Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/checkout/place_external.json";
        HashMap<String, String> map = new HashMap<>();
        map.put("auth_token", PreferenceHelper.getAccessToken());
        map.put("checkout[android]", "true");
        map.put("checkout[transaction_id]", jsonObject.optString("orderId"));
        map.put("checkout[product_id]", jsonObject.optString("productId"));
        return new VolleyJsonRequest<>(Request.Method.POST, url, Utils.class, RequestValue.Utils,
                listener, errorListener, "purchase_book", map);
    }

    /**
     * Builds the same group fields as createGroup except country, which is never sent here. It
     * POSTs them to the organization's groups path, so the organization id appears only in the
     * URL.
     */
    @Override
    public MultipartRequest createGroupInsideOrganization(
            int organizationId, String groupName, String groupDescription, File groupImage, String zipCode,
            Response.Listener listener, Response.ErrorListener errorListener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("group[name]", groupName);
        map.put("group[description]", groupDescription);
        map.put("group[address_attributes][zipcode]", zipCode);
        String url = "https://reader-api.example/organizations/" + organizationId + "/groups.json";
        return new MultipartRequest<>(Request.Method.POST,
                "/groups/", url, GroupDetailsCollection.class, RequestValue.GroupDetailsCollection, map, groupImage, listener, errorListener);
    }

    /**
     * answers is sent as the form map unchanged, so the caller supplies the exact field names; the
     * response maps onto Boolean.
     */
    @Override
    public VolleyJsonRequest sendVote(int surveyId, HashMap<String, String> answers,
                                      Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/surveys/" + surveyId + "/vote.json";
        return new VolleyJsonRequest<>(Request.Method.POST, url, Boolean.class,
                RequestValue.Boolean, listener, errorListener, "/surveys/", answers);
    }

    /**
     * The type is sent as decimal text; the response maps onto String.
     */
    @Override
    public VolleyJsonRequest sendFeedBack(
            String text, int type, Response.Listener listener, Response.ErrorListener errorListener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("feedback", text);
        map.put("feedback_type", String.valueOf(type));
        String url = "https://reader-api.example/feedback.json";
        return new VolleyJsonRequest<>(Request.Method.POST, url, String.class, RequestValue.String, listener, errorListener, "/feedback.json", map);
    }

    /**
     * Edits an existing answer by PUTting the answer text together with the user answer's id, both
     * at index 0 of user_questions_attributes. createBookAnswer uses the same URL and method but
     * leaves out the id field.
     */
    @Override
    public VolleyJsonRequest updateBookQuestion(int bookId, int bookQuestionId,
                                                int userAnswerId, String answer, Response.Listener listener, Response.ErrorListener errorListener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("book_question[user_questions_attributes[0][answer]]", answer);
        map.put("book_question[user_questions_attributes[0][id]]", String.valueOf(userAnswerId));
        String url = "https://reader-api.example/books/" + bookId +
                "/book_questions/" + bookQuestionId + ".json";
        return new VolleyJsonRequest<>(Request.Method.PUT, url, Utils.class,
                RequestValue.Utils, listener, errorListener, "book_questions", map);
    }

    /**
     * Identifies the answer by the user answer id alone, so neither the book nor the question is
     * part of the path. An empty form map is passed.
     */
    @Override
    public VolleyJsonRequest deleteBookAnswer(int userAnswerId, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/user_questions/" +
                userAnswerId + ".json";
        return new VolleyJsonRequest<>(Request.Method.DELETE, url, Utils.class,
                RequestValue.Utils, listener, errorListener, "/user_questions/",
                new HashMap<String, String>());
    }

    /**
     * Sends only the answer at index 0, with no id, to the question URL by PUT.
     */
    @Override
    public VolleyJsonRequest createBookAnswer(int bookId, int bookQuestionId,
                                              String answer, Response.Listener listener, Response.ErrorListener errorListener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("book_question[user_questions_attributes[0][answer]]", answer);
        String url = "https://reader-api.example/books/" + bookId +
                "/book_questions/" + bookQuestionId + ".json";
        return new VolleyJsonRequest<>(Request.Method.PUT, url, Utils.class,
                RequestValue.Utils, listener, errorListener, "book_questions", map);
    }

    /**
     * Lists the questions of one book into QuestionCollection.
     */
    @Override
    public VolleyJsonRequest getBookQuestions(int bookId, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/books/" + bookId + "/book_questions.json";
        return new VolleyJsonRequest<>(url, QuestionCollection.class,
                RequestValue.QuestionCollection, listener, errorListener);
    }

    /**
     * PUTs the new visibility and text to the comment by its id; the response maps onto Comment.
     */
    @Override
    public VolleyJsonRequest updateComment(int commentId, int visibility,
                                           String text, Response.Listener listener, Response.ErrorListener errorListener) {
        HashMap<String, String> map = new HashMap<>();
        // Visibility is sent as decimal text, in the same field that createComment fills from its
        // visibility.
        map.put("comment[visibility]", String.valueOf(visibility));
        map.put("comment[text]", text);
        String url = "https://reader-api.example/comments/" + commentId + ".json";
        return new VolleyJsonRequest<>(Request.Method.PUT, url, Comment.class,
                RequestValue.Comment, listener, errorListener, "/comments/", map);
    }

    /**
     * Passes null as the form map, whereas deleteBookAnswer passes an empty one.
     */
    @Override
    public VolleyJsonRequest deleteComment(int commentId, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/comments/" + commentId + ".json";
        return new VolleyJsonRequest<>(Request.Method.DELETE, url, Comment.class,
                RequestValue.Comment, listener, errorListener, "delete_comment", null);
    }

    /**
     * Ties the comment to a paragraph of the book through its hash and POSTs it to the book's
     * comments path.
     */
    @Override
    public VolleyJsonRequest createComment(
            int bookId, String hash, int visibility, String text, Response.Listener listener, Response.ErrorListener errorListener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("comment[paragraph_hash]", hash);
        // visibility goes in the same field that updateComment fills from its visibility
        // argument.
        map.put("comment[visibility]", String.valueOf(visibility));
        map.put("comment[text]", text);
        String url = "https://reader-api.example/books/" + bookId + "/comments.json";
        return new VolleyJsonRequest<>(Request.Method.POST, url, Comment.class,
                RequestValue.Comment, listener, errorListener, "/comments/", map);
    }

    /**
     * A single POST to the favorite path, with no .json suffix and a null form map, serves both
     * adding and removing; nothing in the request says which one is wanted.
     */
    @Override
    public VolleyJsonRequest addOrRemoveBookFavorites(int bookId, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/books/" + bookId +
                "/favorite";
        return new VolleyJsonRequest<>(Request.Method.POST, url, Utils.class,
                RequestValue.Utils, listener, errorListener, "favorite", null);
    }

    /**
     * Reads the stored user id at call time, as getPurchases does, so the URL points to whichever
     * user is stored when the request is built.
     */
    @Override
    public VolleyJsonRequest getCurrentUserProfile(
            Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://reader-api.example/users/" + PreferenceHelper.getUserId()
                + ".json";
        return new VolleyJsonRequest<>(url, UserProfileFragment.class,
                RequestValue.UserProfileFragment, listener, errorListener);
    }
}
