/*
 * Declares the StudySpace server calls, each returning a Volley request object built from its
 * arguments plus the caller's success and error listeners. Calls that carry an avatar File return
 * MultipartRequest; all the others return VolleyJsonRequest. Extending StudySpaceApiConstants
 * brings every path fragment and form key into scope for implementing classes without
 * qualification.
 */
package com.melnetix.android.studyspace.api.studyspace;

import com.melnetix.android.studyspace.helpers.MultipartRequest;
import com.melnetix.android.studyspace.helpers.VolleyJsonRequest;
import com.android.volley.Response;

import java.io.File;
import java.util.HashMap;

public interface StudySpaceApi extends StudySpaceApiConstants {
    /**
     * One call covers both adding and removing, so the caller passes only the book id and does not
     * say which action is meant.
     */
    VolleyJsonRequest addOrRemoveBookFavorites(int bookId, Response.Listener listener, Response.ErrorListener errorListener);

    /**
     * approveUserRequest, rejectUserRequest and kickUserFromGroup share the same shape, with the
     * group id first and the user id second; swapping them still compiles since both are ints.
     */
    VolleyJsonRequest approveUserRequest(int groupId, int userId, Response.Listener listener, Response.ErrorListener errorListener);

    VolleyJsonRequest createBookAnswer(int bookId, int questionId, String answer, Response.Listener listener, Response.ErrorListener errorListener);

    /**
     * The constants hold matching form keys COMMENTS_HASH, COMMENT_VISIBILITY and COMMENTS_TEXT;
     * visibility is a bare int with no named set of values here.
     */
    VolleyJsonRequest createComment(int bookId, String paragraphHash, int visibility, String text, Response.Listener listener, Response.ErrorListener errorListener);

    /**
     * Group creation takes its fields as separate strings, while the organization and profile
     * calls take a params map; GROUP_NAME, GROUP_DESC, GROUP_ZIP_CODE and GROUP_COUNTRY are the
     * matching constants.
     */
    MultipartRequest createGroup(String name, String description, String zipCode, String country, File avatar, Response.Listener listener, Response.ErrorListener errorListener);

    /**
     * Argument order differs from createGroup: the avatar comes before the zip code, and there is no
     * country argument.
     */
    MultipartRequest createGroupInsideOrganization(int organizationId, String name, String description, File avatar, String zipCode, Response.Listener listener, Response.ErrorListener errorListener);

    /**
     * With a params map the caller chooses every key, for example the ORG_ prefixed constants for
     * an organization.
     */
    MultipartRequest createOrganization(File avatar, HashMap<String, String> params, Response.Listener listener, Response.ErrorListener errorListener);

    VolleyJsonRequest deleteBookAnswer(int answerId, Response.Listener listener, Response.ErrorListener errorListener);

    VolleyJsonRequest deleteComment(int commentId, Response.Listener listener, Response.ErrorListener errorListener);

    VolleyJsonRequest deleteGroup(int groupId, Response.Listener listener, Response.ErrorListener errorListener);

    VolleyJsonRequest deleteOrganization(int organizationId, Response.Listener listener, Response.ErrorListener errorListener);

    /**
     * Both edit calls put the avatar first and the id second, the reverse of
     * createGroupInsideOrganization, where the organization id leads.
     */
    MultipartRequest editGroupData(File avatar, int groupId, HashMap<String, String> params, Response.Listener listener, Response.ErrorListener errorListener);

    MultipartRequest editOrganizationData(File avatar, int organizationId, HashMap<String, String> params, Response.Listener listener, Response.ErrorListener errorListener);

    /**
     * Updating an answer needs bookId, questionId and answerId, while deleteBookAnswer needs only
     * answerId.
     */
    VolleyJsonRequest getBookQuestions(int bookId, Response.Listener listener, Response.ErrorListener errorListener);

    /**
     * The list calls take no paging or filter arguments, only the listeners.
     */
    VolleyJsonRequest getBooksList(Response.Listener listener, Response.ErrorListener errorListener);

    VolleyJsonRequest getCurrentUserProfile(Response.Listener listener, Response.ErrorListener errorListener);

    VolleyJsonRequest getGroupDetails(int groupId, Response.Listener listener, Response.ErrorListener errorListener);

    VolleyJsonRequest getGroupsList(Response.Listener listener, Response.ErrorListener errorListener);

    VolleyJsonRequest getOrganizationDetails(int organizationId, Response.Listener listener, Response.ErrorListener errorListener);

    VolleyJsonRequest getOrganizationsList(Response.Listener listener, Response.ErrorListener errorListener);

    VolleyJsonRequest getSurveyDetails(int surveyId, Response.Listener listener, Response.ErrorListener errorListener);

    /**
     * joinGroup and leaveGroup take only the group id, since they act on the current member rather
     * than on a named user.
     */
    VolleyJsonRequest joinGroup(int groupId, Response.Listener listener, Response.ErrorListener errorListener);

    VolleyJsonRequest kickUserFromGroup(int groupId, int userId, Response.Listener listener, Response.ErrorListener errorListener);

    VolleyJsonRequest leaveGroup(int groupId, Response.Listener listener, Response.ErrorListener errorListener);

    /**
     * The token is the only data argument; no user id is passed.
     */
    VolleyJsonRequest postGcmToken(String token, Response.Listener listener, Response.ErrorListener errorListener);

    VolleyJsonRequest rejectUserRequest(int groupId, int userId, Response.Listener listener, Response.ErrorListener errorListener);

    MultipartRequest saveUserProfile(File avatar, HashMap<String, String> params, Response.Listener listener, Response.ErrorListener errorListener);

    /**
     * feedbackType is a bare int; the constants define the FEED_BACK and FEED_BACK_TYPE keys but
     * no list of allowed values.
     */
    VolleyJsonRequest sendFeedBack(String text, int feedbackType, Response.Listener listener, Response.ErrorListener errorListener);

    /**
     * Answers come in a caller-built map rather than typed arguments, so its keys have to match
     * the survey form; VOTE_ATTRIBUTES is the related key in the constants.
     */
    VolleyJsonRequest sendVote(int surveyId, HashMap<String, String> params, Response.Listener listener, Response.ErrorListener errorListener);

    VolleyJsonRequest updateBookQuestion(int bookId, int questionId, int answerId, String answer, Response.Listener listener, Response.ErrorListener errorListener);

    /**
     * Takes the comment's visibility along with its id, while deleteComment takes only commentId.
     */
    VolleyJsonRequest updateComment(int commentId, int visibility, String text, Response.Listener listener, Response.ErrorListener errorListener);
}
