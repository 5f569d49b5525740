/*
 * Volley request that sends each call with the app's auth token header and turns the JSON response
 * into a typed result chosen by requestValue, narrowed in several cases by methodName.
 * parseNetworkResponse runs on a Volley worker thread. It decodes the body with the charset from
 * the response headers, parses it as a JSON object or array as the case expects, and wraps the
 * result with cache headers. deliverResponse and deliverError then hand the outcome to the
 * caller's listeners. Results are domain objects, collections, one-element boolean arrays, Strings
 * or a String array, so the caller's T must match the case picked. JSON and encoding errors become
 * ParseError, and an unmatched case yields null.
 */
package com.melnetix.android.studyspace.helpers;

import com.melnetix.android.studyspace.api.studyspace.RequestValue;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiConstants;
import com.melnetix.android.studyspace.collections.BookmarkCollection;
import com.melnetix.android.studyspace.collections.BooksCollection;
import com.melnetix.android.studyspace.collections.CommentCollection;
import com.melnetix.android.studyspace.collections.QuestionCollection;
import com.melnetix.android.studyspace.objects.Book;
import com.melnetix.android.studyspace.objects.BookProgress;
import com.melnetix.android.studyspace.objects.Bookmark;
import com.melnetix.android.studyspace.objects.Comment;
import com.melnetix.android.studyspace.objects.GroupDetailsCollection;
import com.melnetix.android.studyspace.objects.GroupUpdateResponse;
import com.melnetix.android.studyspace.objects.GroupsCollection;
import com.melnetix.android.studyspace.objects.Invitation;
import com.melnetix.android.studyspace.objects.MessagesCollection;
import com.melnetix.android.studyspace.objects.Order;
import com.melnetix.android.studyspace.objects.OrganizationDetailsCollection;
import com.melnetix.android.studyspace.objects.OrganizationsCollection;
import com.melnetix.android.studyspace.objects.SurveyDetailsCollection;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolleyJsonRequest<T> extends Request<T> implements StudySpaceApiConstants {
    public static final int VOLLEY_SOCKET_TIMEOUT_MS = 20 * 1000;

    private final Response.Listener<T> listener;
    private RequestValue requestValue;
    private String methodName;
    /**
     * Form parameters from the full constructor; left null by the GET constructors.
     */
    private Map<String, String> mParams;
    private Response.ErrorListener errorListener;

    /**
     * Caller picks the HTTP method and form params, and methodName selects among the parse
     * branches.
     */
    public VolleyJsonRequest(int methodHTTP, String url, Class<T> clazz, RequestValue requestValue,
                             Response.Listener listener, Response.ErrorListener errorListener,
                             String methodName, Map<String, String> params) {
        super(methodHTTP, url, errorListener);

        this.listener = listener;
        this.requestValue = requestValue;
        this.methodName = methodName;
        this.mParams = params;
        this.errorListener = errorListener;
    }

    /**
     * Delegates to the GET constructor with an empty methodName. In cases that branch on it, an
     * empty name takes the fallback branch, and under Utils it yields null.
     */
    public VolleyJsonRequest(String url, Class<T> clazz, RequestValue requestValue,
                             Response.Listener listener, Response.ErrorListener errorListener) {
        this("", url, clazz, requestValue, listener, errorListener);
    }

    /**
     * GET with no form params. mParams stays null, so getParams returns null and Volley's default
     * getBody sends no body.
     */
    public VolleyJsonRequest(String methodName, String url, Class<T> clazz, RequestValue requestValue,
                             Response.Listener listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
        this.errorListener = errorListener;
        this.requestValue = requestValue;
        this.methodName = methodName;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Built fresh on each call, so the token is read from preferences when Volley sends the
        // request, not when the request object is created.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-agent", "ZX-Spectrum");
        headers.put("X-AUTH-TOKEN", PreferenceHelper.getAccessToken());
        return headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {

        try {

            // Uses the charset named in the Content-Type header, or Volley's default when none is
            // given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            // Each case builds T through an unchecked cast. A mismatch with the listener's type
            // shows up only as a ClassCastException where the listener uses the value.
            switch (requestValue) {
                /**
                 * Responses to create account requests
                 */
                case CreateAccountFragment:
                    // Account creation, login, new password and profile update all read the same
                    // auth info object.
                    return Response.success((T) new ParseAuthInfo().parseJson(new JSONObject(jsonString)),
                            HttpHeaderParser.parseCacheHeaders(response));
                /**
                 * Responses to LOGIN requests
                 */
                case LoginActivity:
                    return Response.success((T) new ParseAuthInfo().parseJson(new JSONObject(jsonString)),
                            HttpHeaderParser.parseCacheHeaders(response));
                /**
                 * PASSWORD RECOVERY responses
                 */
                case RestorePassFragment:
                    return Response.success((T) new ParseRestorePass().parseRestoreResponse(new JSONObject(jsonString)),
                            HttpHeaderParser.parseCacheHeaders(response));
                /**
                 * New password responses
                 */
                case NewPassFragment:
                    return Response.success((T) new ParseAuthInfo().parseJson(new JSONObject(jsonString)),
                            HttpHeaderParser.parseCacheHeaders(response));
                /**
                 * Update PROFILE responses
                 */
                case UserProfileFragment:
                    return Response.success((T) new ParseAuthInfo().parseJson(new JSONObject(jsonString)),
                            HttpHeaderParser.parseCacheHeaders(response));
                /**
                 * MESSAGES list parsing
                 */
                case MessagesFragment:
                    // Message lists are a top-level JSON array, whereas single messages below come
                    // as objects.
                    return Response.success((T) new MessagesCollection().parseJsonArray(new JSONArray(jsonString)),
                            HttpHeaderParser.parseCacheHeaders(response));

                /**
                 * BOOKs list parsing
                 */
                case BookList:
                    // Book lists arrive as a top-level JSON array.
                    return Response.success((T) BooksCollection.parseJsonObject(new JSONArray(jsonString)),
                            HttpHeaderParser.parseCacheHeaders(response));

                /**
                 * BOOK parsing
                 */
                case GetBook:
                    return Response.success((T) Book.parseJsonObject(new JSONObject(jsonString)),
                            HttpHeaderParser.parseCacheHeaders(response));

                /**
                 *
                 * update book progress parsing
                 */

                case UpdateBookProgress:
                    return Response.success((T) BookProgress.parseJsonObject(new JSONObject(jsonString)),
                            HttpHeaderParser.parseCacheHeaders(response));

                /**
                 * Send invitation parser
                 */

                case SendInvitation:
                    // The invitation sits under an "invitation" key. optJSONObject gives null when
                    // that key is absent, and the null is passed to the parser.
                    return Response.success((T) Invitation.parseJsonObject(new JSONObject(jsonString).optJSONObject("invitation")),
                            HttpHeaderParser.parseCacheHeaders(response));

                /**
                 *
                 * get comment parsing
                 */

                case GetComments:
                    return Response.success((T) CommentCollection.parseJsonArray(new JSONArray(jsonString)),
                            HttpHeaderParser.parseCacheHeaders(response));

                /**
                 *
                 * post and delete comment parsing
                 */

                case Comment:
                    // "/comments/" returns the comment wrapped under "comment", while
                    // "delete_comment" returns it at top level.
                    if (methodName.equals("/comments/")) {
                        JSONObject jsonObject = new JSONObject(jsonString).getJSONObject("comment");
                        return Response.success((T) Comment.parseJsonObject(jsonObject),
                                HttpHeaderParser.parseCacheHeaders(response));
                    }
                    if (methodName.equals("delete_comment")) {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        return Response.success((T) Comment.parseJsonObject(jsonObject),
                                HttpHeaderParser.parseCacheHeaders(response));
                    }
                    // other comment methods fall through to bookmark parsing
                case Bookmarks:
                    // Delete returns the bookmark at top level and post wraps it under "bookmark".
                    // Any other methodName, including those falling in from Comment, expects a
                    // bare array of bookmarks.
                    if ("delete_bookmark".equals(methodName))
                        return Response.success((T) Bookmark.parseJsonObject(new JSONObject(jsonString)),
                                HttpHeaderParser.parseCacheHeaders(response));
                    if ("post_bookmark".equals(methodName))
                        return Response.success((T) Bookmark.parseJsonObject(new JSONObject(jsonString).optJSONObject("bookmark")),
                                HttpHeaderParser.parseCacheHeaders(response));

                    return Response.success((T) BookmarkCollection.parseJsonObject(new JSONArray(jsonString)),
                            HttpHeaderParser.parseCacheHeaders(response));
                /**
                 *  QUESTIONS list parsing
                 */
                case QuestionCollection:
                    return Response.success((T) QuestionCollection.parseJsonObject(new JSONArray(jsonString)),
                            HttpHeaderParser.parseCacheHeaders(response));

                /**
                 *   Accept or decline invitation, other simple message results
                 */
                case MessagesActivity:
                    // Accept and decline report success without reading the body. Volley has
                    // already turned a non-2xx status into an error before parsing.
                    if ("accept_invitation".equals(methodName))
                        return Response.success((T) new boolean[]{true},
                                HttpHeaderParser.parseCacheHeaders(response));
                    if ("decline_invitation".equals(methodName))
                        return Response.success((T) new boolean[]{true},
                                HttpHeaderParser.parseCacheHeaders(response));
                    // Any other method, such as emptying trash, yields the body's simple result
                    // flag in a one-element array.
                    JSONObject emptyTrashResult = new JSONObject(jsonString);
                    return Response.success((T) new boolean[]{new Utils().parseSimpleResult(emptyTrashResult)},
                            HttpHeaderParser.parseCacheHeaders(response));
                /**
                 * Messages delete & recover, message details
                 */
                case MessageDetailsFragment:
                    // Delete and recover answer with a simple result flag. Any other methodName is
                    // a message details request parsed from an object.
                    if (!methodName.isEmpty() && methodName.equals("delete_message")) {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        return Response.success((T) new boolean[]{new Utils().parseSimpleResult(jsonObject)},
                                HttpHeaderParser.parseCacheHeaders(response));
                    }
                    if (!methodName.isEmpty() && methodName.equals("recover_message")) {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        return Response.success((T) new boolean[]{new Utils().parseSimpleResult(jsonObject)},
                                HttpHeaderParser.parseCacheHeaders(response));
                    }
                    JSONObject jsonObject = new JSONObject(jsonString);
                    return Response.success((T) new MessagesCollection().parseJsonObject(jsonObject),
                            HttpHeaderParser.parseCacheHeaders(response));

                case NewMessageFragment:
                    // Recipients come as a JSON array; every other methodName expects an object
                    // holding message data.
                    if (!methodName.isEmpty() && methodName.equals("get_recipients")) {
                        return Response.success((T) new MessagesCollection().parseRecipientsArray(new JSONArray(jsonString)),
                                HttpHeaderParser.parseCacheHeaders(response));
                    } else {
                        JSONObject jsonObjectMessageFragment = new JSONObject(jsonString);
                        return Response.success((T) new MessagesCollection().parseJsonObject(jsonObjectMessageFragment),
                                HttpHeaderParser.parseCacheHeaders(response));
                    }

                /**
                 * Groups collection parsing
                 */
                case GroupsCollection:
                    JSONObject jsonObjectGroupsCollection = new JSONObject(jsonString);
                    // methodName is passed on to the parser, which the search case below reuses
                    // with "/groups.json".
                    return Response.success((T) new GroupsCollection().parseJson(jsonObjectGroupsCollection, methodName),
                            HttpHeaderParser.parseCacheHeaders(response));

                /**
                 * Group details parsing
                 */
                case GroupDetailsCollection:
                    // Group details and group updates are single objects, each read by a fresh
                    // parser instance.
                    return Response.success((T) new GroupDetailsCollection().parseJsonObject(new JSONObject(jsonString)),
                            HttpHeaderParser.parseCacheHeaders(response));

                /**
                 * Group update response
                 */
                case GroupUpdateResponse:
                    return Response.success((T) new GroupUpdateResponse().parseJsonObject(new JSONObject(jsonString)),
                            HttpHeaderParser.parseCacheHeaders(response));

                /**
                 * Orders history
                 */
                case PurchaseHistoryFragment:
                    // Order history is a top-level JSON array.
                    JSONArray jsonArray = new JSONArray(jsonString);
                    return Response.success((T) Order.parseOrdersJson(jsonArray),
                            HttpHeaderParser.parseCacheHeaders(response));

                /**
                 *  Organizations Collection response
                 */
                case OrganizationsCollection:
                    // The organization list is a top-level array, while details below come as an
                    // object.
                    return Response
                            .success((T) new OrganizationsCollection().parseJsonArray(new JSONArray(jsonString)),
                                    HttpHeaderParser.parseCacheHeaders(response));

                /**
                 * Organization details response
                 */
                case OrganizationDetailsCollection:
                    return Response
                            .success((T) new OrganizationDetailsCollection().parseJsonObject(new JSONObject(jsonString)),
                                    HttpHeaderParser.parseCacheHeaders(response));

                /**
                 *  Simple boolean result parsing
                 */
                case Boolean:
                    JSONObject jsonObjectResult = new JSONObject(jsonString);
                    // For "/surveys/" the result is a String from parseStringResult. Every other
                    // method gives a one-element boolean array, so T differs by methodName here.
                    if ("/surveys/".equals(methodName)) {
                        return Response.success((T) new String(new Utils().parseStringResult(jsonObjectResult)),
                                HttpHeaderParser.parseCacheHeaders(response));
                    }
                    return Response.success((T) new boolean[]{new Utils().parseSimpleResult(jsonObjectResult)},
                            HttpHeaderParser.parseCacheHeaders(response));

                /**
                 * Surveys list parsing
                 */
                case SurveysListFragment:
                    // The survey list is a top-level array, while survey details below come as an
                    // object.
                    return Response.success((T) new SurveyDetailsCollection().parseSurveysJsonArray(new JSONArray(jsonString)),
                            HttpHeaderParser.parseCacheHeaders(response));

                /**
                 * Survey details parsing
                 */
                case SurveyDetailsCollection:
                    return Response.success((T) new SurveyDetailsCollection().parseJsonObject(new JSONObject(jsonString)),
                            HttpHeaderParser.parseCacheHeaders(response));

                /**
                 * Parse user info
                 */
                case String:
                    // Feedback ignores the body and returns an empty String. Other calls read a
                    // profile object into a four-element array ordered first name, last name,
                    // email, gender, with optString giving "" for any missing key.
                    if (methodName.equals("/feedback.json")) {
                        return Response.success((T) new String(""), HttpHeaderParser.parseCacheHeaders(response));
                    } else {
                        JSONObject jsonObjectProfile = new JSONObject(jsonString);
                        String[] result = new String[]{jsonObjectProfile.optString("first_name"),
                                jsonObjectProfile.optString("last_name"),
                                jsonObjectProfile.optString("email"),
                                jsonObjectProfile.optString("gender")};
                        return Response.success((T) result, HttpHeaderParser.parseCacheHeaders(response));
                    }
                case SearchFragment:
                    // Search responses are one object holding one list per kind. getJSONArray
                    // throws when the requested list is missing, which ends as a ParseError.
                    JSONObject jsonObjectSearch = new JSONObject(jsonString);
                    if ("books".equals(methodName)) {
                        JSONArray jsonArrayBooks = jsonObjectSearch.getJSONArray("books");
                        return Response.success((T) BooksCollection.parseJsonObject(jsonArrayBooks),
                                HttpHeaderParser.parseCacheHeaders(response));
                    } else if ("groups".equals(methodName)) {
                        // Groups reuse the groups list parser on the whole search object, passing
                        // "/groups.json" as its methodName.
                        return Response.success((T) new GroupsCollection().parseJson(jsonObjectSearch, "/groups.json"),
                                HttpHeaderParser.parseCacheHeaders(response));
                    } else if ("organizations".equals(methodName)) {
                        JSONArray jsonArrayOrganizations = jsonObjectSearch.getJSONArray("organizations");
                        return Response.success((T) new OrganizationsCollection().parseJsonArray(jsonArrayOrganizations),
                                HttpHeaderParser.parseCacheHeaders(response));
                    }
                    // other search methods fall through to the Utils parsing

                case Utils:
                    JSONObject jsonObjectUtils = new JSONObject(jsonString);
                    // A String switch needs methodName to be non-null. Each listed name picks its
                    // own parser over the same top-level object, and unlisted names return null
                    // instead of a Response.
                    switch (methodName) {
                        case "book_questions":
                            return Response.success((T) new Utils().parseUpdateBookQuestionResponse(jsonObjectUtils),
                                    HttpHeaderParser.parseCacheHeaders(response));
                        case "/user_questions/":
                            return Response.success((T) new Utils().parseAnswerDeleteResult(jsonObjectUtils),
                                    HttpHeaderParser.parseCacheHeaders(response));
                        case "favorite":
                            return Response.success((T) new Utils().parseFavoriteResponse(jsonObjectUtils),
                                    HttpHeaderParser.parseCacheHeaders(response));
                        case "purchase_book":
                            return Response.success((T) new Utils().parsePurchaseResponse(jsonObjectUtils),
                                    HttpHeaderParser.parseCacheHeaders(response));


                        default:
                            return null;
                    }
                // RequestValue cases not handled above also return null.
                default:
                    return null;
            }
        } catch (UnsupportedEncodingException e) {
            // An encoding or JSON failure is printed and handed on as a ParseError. Other
            // exceptions propagate to Volley.
            e.printStackTrace();
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            je.printStackTrace();
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this with the value wrapped by parseNetworkResponse and hands it to the
        // listener given at construction.
        listener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        // Receives network errors and the ParseError built above alike.
        errorListener.onErrorResponse(error);
    }

}
