/*
 * Keeps user session data, reader settings and cached video paths in the app's default
 * SharedPreferences through static setter and getter pairs that all share one static field. init
 * must run with a Context before any other method, because every method uses that field. Single
 * setters save at once with commit, while clearTempUserInfo and the video cache methods queue
 * their writes with apply.
 */
package com.melnetix.android.studyspace.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiConstants;

public class PreferenceHelper implements StudySpaceApiConstants {

    /**
     * Shared by every method below and null until init has run, so an earlier call throws
     * NullPointerException.
     */
    private static SharedPreferences prefs;

    private static String FONT_SIZE = "font_size";

    private static String FONT_FAMILY = "font_family";


    /**
     * инициализируем префы это обязательно
     */
    public static void init(Context appContext) {
        // The default preferences file belongs to the application package, so the same values come
        // back on later launches.
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public static void setAccessToken(String accessToken) {
        prefs.edit().putString("authentication_token", accessToken).commit();
    }

    public static String getAccessToken() {
        return prefs.getString("authentication_token", null);
    }

    public static void setUserId(String userId) {
        prefs.edit().putString("id", userId).commit();
    }

    public static String getUserId() {
        return prefs.getString("id", null);
    }

    public static void setAvatarPicPath(String path) {
        prefs.edit().putString("link_to_avatar", path).commit();
    }

    public static String getAvatarPicPath() {
        return prefs.getString("link_to_avatar", null);
    }

    public static void setConfirmToken(String confirmToken) {
        prefs.edit().putString("confirmation_token", confirmToken).commit();
    }

    public static String getConfirmToken() {
        return prefs.getString("confirmation_token", null);
    }

    public static void setConfirmedAt(String confirmedAt) {
        prefs.edit().putString("confirmed_at", confirmedAt).commit();
    }

    public static String getConfirmedAt() {
        return prefs.getString("confirmed_at", null);
    }


    public static void setBookViewType(String type) {
        prefs.edit().putString("book_view_type", type).commit();
    }

    public static String getBookViewType() {
        // With nothing stored, the view type starts as "view_grid".
        return prefs.getString("book_view_type", "view_grid");
    }

    public static void setGcmRegId(String regId) {
        prefs.edit().putString("gcm_reg_id", regId).commit();
    }

    public static String getGcmRegId() {
        return prefs.getString("gcm_reg_id", null);
    }

    public static void setAppVersion(int version) {
        prefs.edit().putInt("app_version", version).commit();
    }

    public static int getAppVersion() {
        // Integer.MIN_VALUE is returned only when no version was ever saved, so any stored version
        // differs from it.
        return prefs.getInt("app_version", Integer.MIN_VALUE);
    }

    public static void setFontSize(int value) {
        prefs.edit().putInt(FONT_SIZE, value).commit();
    }

    public static int getFontSize() {
        // A reader that never set a size gets 16.
        return prefs.getInt(FONT_SIZE, 16);
    }

    public static void setTipReaded() {
        prefs.edit().putInt("tip_status", 1).commit();
    }

    /**
     * Reads 0 until setTipReaded stores 1.
     */
    public static int getTipReadStatus(){
        return prefs.getInt("tip_status", 0);
    }

    public static void setFontFamily(String value) {
        prefs.edit().putString(FONT_FAMILY, value).commit();
    }

    public static String getFontFamily() {
        return prefs.getString(FONT_FAMILY, null);
    }

    /**
     * Session keys are overwritten with empty strings rather than removed, so their getters then
     * return "" instead of the null default. Book view, app version, font and tip values are left
     * as they are.
     */
    public static void clearTempUserInfo() {
        prefs.edit().putString("authentication_token", "").apply();
        prefs.edit().putString("id", "").apply();
        prefs.edit().putString("link_to_avatar", "").apply();
        prefs.edit().putString("confirmation_token", "").apply();
        prefs.edit().putString("confirmed_at", "").apply();
        prefs.edit().putString("gcm_reg_id", "").apply();
    }

    /**
     * The caller's key is used as the preference name, in the same file as the settings above.
     */
    public static void putVideoToCache(String key, String filePath) {
        prefs.edit().putString(key, filePath).apply();
    }
    public static void removeVideoCacheKey(String key){
        prefs.edit().remove(key).apply();
    }
    public static String getVideoCache(String key) {
        // A missing key gives an empty string, not null.
        return prefs.getString(key, "");
    }

}
