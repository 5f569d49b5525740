package com.melnetix.android.studyspace.api.studyspace;

public interface StudySpaceApiConstants {
    public static final String APPROVE_USER = "approve.json";
    public static final String ARG_AVATAR_LINK = "link_to_avatar";
    public static final String ARG_CATEGORY = "category";
    public static final String ARG_CONFIRM_PASSWORD = "password_confirmation";
    public static final String ARG_CREATED_AT = "created_at";
    public static final String ARG_DELETED_AT = "deleted_at";
    public static final String ARG_DIRECTION = "direction";
    public static final String ARG_EMAIL = "email";
    public static final String ARG_EMAIL_CONFIRM = "email_confirmation";
    public static final String ARG_EMPTIED_AT = "emptied_at";
    /**
     * ARG_FALSE, ARG_NULL and ARG_TRUE are the words themselves as strings, so a check against
     * them is a string comparison, not a test of a boolean or a null reference.
     */
    public static final String ARG_FALSE = "false";
    public static final String ARG_FIRST_NAME = "first_name";
    public static final String ARG_FROM = "from";
    public static final String ARG_GENDER = "gender";
    public static final String ARG_GROUP_ID = "group_id";
    public static final String ARG_ID = "id";
    public static final String ARG_IMAGE = "image";
    public static final String ARG_IMAGE_IOS = "image_ios";
    public static final String ARG_INVITATION_ID = "invitation_id";
    public static final String ARG_LAST_NAME = "last_name";
    public static final String ARG_LEADER = "leader";
    public static final String ARG_MESSAGE = "message";
    public static final String ARG_MESSAGES = "/messages";
    public static final String ARG_MESSAGE_TYPE = "message_type_id";
    public static final String ARG_NULL = "null";
    public static final String ARG_OLD_PASSWORD = "current_password";
    public static final String ARG_ORGANIZATION_ID = "organization_id";
    public static final String ARG_PAGE = "page";
    public static final String ARG_PASSWORD = "password";
    public static final String ARG_PER_PAGE = "per_page";
    public static final String ARG_PHONE = "phone";
    public static final String ARG_PROGRESS = "/book_progresses";
    public static final String ARG_READ = "read";
    public static final String ARG_RECIPIENT = "recipient";
    public static final String ARG_RECIPIENTS = "recipients";
    public static final String ARG_RECIPIENT_NAME = "name";
    public static final String ARG_REPLIED_ID = "replied_id";
    public static final String ARG_REPLY = "reply";
    public static final String ARG_SENDER_ID = "sender_id";
    public static final String ARG_SENDER_NAME = "sender_name";
    public static final String ARG_SUBJECT = "subject";
    public static final String ARG_SUCCESS = "success";
    public static final String ARG_TERM = "term";
    public static final String ARG_TEXT = "text";
    public static final String ARG_TRUE = "true";
    public static final String ARG_TYPE = "type";
    public static final String ARG_USER = "user";
    /**
     * User address keys use one bracket pair after address_attributes, group keys chain two pairs,
     * and organization keys nest one pair inside another, so one shape cannot be made from another
     * by swapping the prefix.
     */
    public static final String ARG_USER_ADDRESS = "address_attributes[address1]";
    public static final String ARG_USER_CITY = "address_attributes[city]";
    public static final String ARG_USER_COUNTRY = "address_attributes[country]";
    public static final String ARG_USER_PIC = "userpic";
    public static final String ARG_USER_STATE = "address_attributes[state]";
    public static final String ARG_USER_ZIP_CODE = "address_attributes[zipcode]";
    /**
     * A field name, whereas TOKEN below holds a header-style name in the X- form.
     */
    public static final String AUTH_TOKEN = "authentication_token";
    public static final String BOOKMARKS = "/bookmarks";
    /**
     * The bookmark keys all share the bookmark[...] form, one per field of a single bookmark.
     */
    public static final String BOOKMARK_CHAPTER = "bookmark[chapter]";
    public static final String BOOKMARK_HASH = "bookmark[hash]";
    public static final String BOOKMARK_HASHES = "bookmark_hashes";
    public static final String BOOKMARK_PARAGRAPH = "bookmark[paragraph_number]";
    public static final String BOOKMARK_PROGRESS = "bookmark[progress]";
    public static final String BOOKMARK_TEXT = "bookmark[text]";
    /**
     * The trailing slash marks a prefix that an id follows, so BOOKS + 5 + JSON gives
     * /books/5.json, while GET_BOOKS is the whole collection path.
     */
    public static final String BOOKS = "/books/";
    public static final String BOOK_COMMENTS = "/comments/";
    public static final String BOOK_ID = "book_id";
    public static final String BOOK_QUESTIONS = "book_questions";
    /**
     * Three related strings: BOOK_VIEW_TYPE is a key name, and view_grid and view_list are two
     * distinct values.
     */
    public static final String BOOK_VIEW_GRID = "view_grid";
    public static final String BOOK_VIEW_LIST = "view_list";
    public static final String BOOK_VIEW_TYPE = "book_view_type";
    /**
     * Full paths from the root, starting with '/', that can be appended straight to STAGE_URL.
     */
    public static final String CHECKOUT_JSON = "/checkout/place_external.json";
    public static final String COMMENT = "comments.json";
    public static final String COMMENTS_HASH = "comment[paragraph_hash]";
    public static final String COMMENTS_TEXT = "comment[text]";
    public static final String COMMENT_VISIBILITY = "comment[visibility]";
    public static final String CONFIRMED_AT = "confirmed_at";
    public static final String CONFIRM_TOKEN = "confirmation_token";
    /**
     * These four contain no slash and no .json suffix, unlike the path fragments around them.
     */
    public static final String CREATE_BOOK_QUESTION = "create_question";
    public static final String CREATE_COMMENT = "create_comment";
    public static final String DECLINE = "decline.json";
    public static final String DELETE_COMMENT = "delete_comment";
    public static final String EMPTY_TRASH = "empty_trash.json";
    public static final String FAVORITE = "favorite";
    /**
     * Two distinct words for the two favorite outcomes, compared as plain text.
     */
    public static final String FAVORITE_ACTION_ADDED = "added";
    public static final String FAVORITE_ACTION_REMOVED = "removed";
    public static final String FEED_BACK = "feedback";
    public static final String FEED_BACK_TYPE = "feedback_type";
    /**
     * Contains no slash, so it is not a path fragment like the entries below it.
     */
    public static final String GCM_TOKEN = "set_device_token";
    public static final String GET_BOOKMARKS = "/bookmarks.json";
    public static final String GET_BOOKS = "/books.json";
    public static final String GET_COMMENTS = "/comments.json";
    public static final String GET_GROUPS = "/groups.json";
    public static final String GET_ORGANIZATIONS = "/organizations.json";
    public static final String GROUP = "groups.json";
    /**
     * GROUPS and ORGANIZATIONS end in '/' for an id to follow, while GET_GROUPS and
     * GET_ORGANIZATIONS are complete paths.
     */
    public static final String GROUPS = "/groups/";
    public static final String GROUPS_URL = "https://app.example/groups/";
    public static final String GROUP_AVATAR = "group_pic";
    /**
     * The two group address keys chain bracket pairs, group[address_attributes][...], which is a
     * different shape from the organization keys below.
     */
    public static final String GROUP_COUNTRY = "group[address_attributes][country]";
    public static final String GROUP_DESC = "group[description]";
    public static final String GROUP_NAME = "group[name]";
    public static final String GROUP_ZIP_CODE = "group[address_attributes][zipcode]";
    /**
     * Mailbox file names without a slash, appended after MESSAGES, which ends in '/': MESSAGES +
     * INBOX gives /messages/inbox.json.
     */
    public static final String INBOX = "inbox.json";
    /**
     * The singular form ends in '/' for an id to follow; the plural has no trailing slash.
     */
    public static final String INVITATION = "/invitation/";
    public static final String INVITATIONS = "/invitations";
    public static final String JOIN = "join.json";
    /**
     * The suffix put after an id, as in USERS + 3 + JSON giving /users/3.json.
     */
    public static final String JSON = ".json";
    public static final String KICK_USER = "kick_member.json";
    public static final String LEAVE = "leave.json";
    public static final String MESSAGES = "/messages/";
    /**
     * Message keys share the message[...] form; the two ids keys differ only in what kind of id
     * they hold.
     */
    public static final String MESSAGES_GROUPS = "message[group_ids]";
    public static final String MESSAGES_RECIPIENT = "message[recipient_ids]";
    public static final String MESSAGES_SUBJECT = "message[subject]";
    public static final String MESSAGES_TEXT = "message[text]";
    public static final String METHOD_FACEBOOK_LOGIN = "/users/auth/facebook/callback.json";
    public static final String METHOD_LOGIN = "/users/sign_in.json";
    public static final String METHOD_RESTORE = "/users/password.json";
    public static final String ORGANIZATIONS = "/organizations/";
    public static final String ORGANIZATIONS_URL = "https://app.example/organizations/";
    /**
     * Organization address keys nest the inner bracket pair inside the outer one,
     * organization[address_attributes[...]].
     */
    public static final String ORG_ADDRESS1 = "organization[address_attributes[address1]]";
    public static final String ORG_ADDRESS2 = "organization[address_attributes[address2]]";
    /**
     * Index 0 fixes the first element of the admins list, so this key names a single admin; a
     * second one would need index 1.
     */
    public static final String ORG_ADMIN = "organization[organization_admins_attributes][0][user_id]";
    public static final String ORG_AVATAR = "organization_pic";
    public static final String ORG_CITY = "organization[address_attributes[city]]";
    public static final String ORG_COUNTRY = "organization[address_attributes[country]]";
    public static final String ORG_DESC = "organization[description]";
    public static final String ORG_EMAIL = "organization[email]";
    public static final String ORG_NAME = "organization[name]";
    public static final String ORG_PHONE = "organization[phone]";
    public static final String ORG_STATE = "organization[address_attributes[state]]";
    public static final String ORG_SUBDOMAIN = "organization[subdomain]";
    public static final String ORG_WEBSITE = "organization[website]";
    public static final String ORG_ZIPCODE = "organization[address_attributes[zipcode]]";
    public static final String POST_FEED_BACK = "/feedback.json";
    public static final String PROGRESS_HASH = "book_progress[current_hash]";
    /**
     * These two end in _KEY and are plain names, not paths or bracketed form fields.
     */
    public static final String PROPERTY_APP_VERSION_KEY = "app_version";
    public static final String PROPERTY_REG_ID_KEY = "gcm_reg_id";
    public static final String PURCHASES_JSON = "/orders_history.json";
    public static final String PURCHASE_BOOK = "purchase_book";
    public static final String RECIPIENTS = "recipients.json";
    public static final String RECOVERY = "/recovery.json";
    public static final String REJECT_REQUEST = "reject.json";
    /**
     * Starts with '/', so it follows an id directly: MESSAGES + 9 + REPLY gives
     * /messages/9/reply.json.
     */
    public static final String REPLY = "/reply.json";
    public static final String SEARCH = "/search/";
    public static final String SEARCH_FOR = "/search.json";
    public static final String SENT = "sent.json";
    public static final String SHARE_PARAGRAPH_URL = "https://app.example/shared/";
    /**
     * Has no trailing slash, so every fragment appended to it must start with '/'; the same host
     * is written out again in GROUPS_URL, ORGANIZATIONS_URL and SHARE_PARAGRAPH_URL, so a host
     * change touches all four.
     */
    public static final String STAGE_URL = "https://app.example";
    public static final String SURVEYS = "/surveys/";
    public static final String SURVEYS_JSON = "/surveys.json";
    /**
     * Carries its own '?', so it must open the query string: SEARCH_FOR + TERM + "algebra" gives
     * /search.json?term=algebra; ARG_TERM is the bare name of the same parameter.
     */
    public static final String TERM = "?term=";
    public static final String TIP_READ_STATUS = "tip_status";
    /**
     * TOKEN and USER_AGENT hold header-style names rather than form fields.
     */
    public static final String TOKEN = "X-AUTH-TOKEN";
    public static final String TRASH = "trash.json";
    /**
     * USERS ends in '/' for an id to follow, while USER_PROFILE is a complete path.
     */
    public static final String USERS = "/users/";
    public static final String USER_AGENT = "User-agent";
    /**
     * User form keys share the user[...] form; each confirm key pairs with the field it repeats.
     */
    public static final String USER_EMAIL = "user[email]";
    public static final String USER_EMAIL_CONFIRM = "user[email_confirmation]";
    public static final String USER_FIRST_NAME = "user[first_name]";
    public static final String USER_GENDER = "user[gender]";
    public static final String USER_ID = "user_id";
    public static final String USER_LAST_NAME = "user[last_name]";
    public static final String USER_PASSWORD = "user[password]";
    public static final String USER_PASSWORD_CONFIRM = "user[password_confirmation]";
    public static final String USER_PROFILE = "/users.json";
    /**
     * Ends in '/' for an id to follow, like USERS and SURVEYS.
     */
    public static final String USER_QUESTIONS = "/user_questions/";
    public static final String USER_RESET_PASS_TOKEN = "user[reset_password_token]";
    public static final String USER_TOS = "user[tos]";
    public static final String VOTE = "vote.json";
    /**
     * Names the whole question collection of a survey and, unlike ORG_ADMIN, carries no index.
     */
    public static final String VOTE_ATTRIBUTES = "survey[questions_attributes]";
}
