/*
 * Book font size limits; the default of 16 sits inside the 10 to 20 range.
 */
package com.melnetix.android.studyspace.helpers;

public class BookFontSettingsHelper {

    public static final int MAXIMUM_FONT_SIZE = 20;
    public static final int MINIMUM_FONT_SIZE = 10;
    public static final int DEFAULT_FONT_SIZE = 16;

}
