/*
 * Lists the tags handed to VolleyJsonRequest alongside a result class, as FacebookApiProvider
 * passes String with String.class; the constants name screens, collections and plain types.
 */
package com.melnetix.android.studyspace.api.studyspace;

public enum RequestValue {
    CreateAccountFragment,
    LoginActivity,
    NewPassFragment,
    RestorePassFragment,
    UserProfileFragment,
    BookList,
    GetBook,
    UpdateBookProgress,
    GetComments,
    Comment,
    Bookmarks,
    QuestionCollection,
    GroupsCollection,
    GroupDetailsCollection,
    GroupUpdateResponse,
    OrganizationsCollection,
    OrganizationDetailsCollection,
    MessagesActivity,
    MessagesFragment,
    MessageDetailsFragment,
    NewMessageFragment,
    SendInvitation,
    RecipientsCollection,
    SurveysListFragment,
    SurveyDetailsCollection,
    /**
     * Used by FacebookApiProvider.getUserEmail for its request.
     */
    String,
    SearchFragment,
    PurchaseHistoryFragment,
    ParseAuthInfo,
    Boolean,
    Utils
}
