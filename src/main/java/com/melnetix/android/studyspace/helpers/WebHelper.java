/*
 * Builds the HTML head fragment that web views load, made of a script tag followed by a style tag,
 * from template files in the app's assets. The raw templates and the finished fragments are kept
 * in static fields shared by every caller. The first build is reused until a caller forces a
 * rebuild or the stylesheet caches are cleared. checkDeviceOrientation clears those caches when
 * the orientation value changes, so the next build measures the view again.
 */
package com.melnetix.android.studyspace.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WebHelper {

    /**
     * Finished body fragment. It is rebuilt only when empty or forced, so it keeps the view size
     * measured when it was built.
     */
    private static String fullWebStyle;
    private static String fullWebHeaderStyle;
    private static String cssStyles;
    private static String cssHeaderStyles;
    private static String jsFunctions;
    private static int lastOrientation;

    /**
     * The template is loaded even when the cached fragment is returned. The passed view is
     * measured only when the cache is empty or force is true.
     */
    public static String getStyleForWebView(Context context, WebView view, boolean force) {
        String style = getCSSStyles(context);
        if (TextUtils.isEmpty(fullWebStyle) || force) {
            fullWebStyle = getStyle(context, view, style);
        }
        return fullWebStyle;
    }

    public static String getHeaderStyleForWebView(Context context, WebView view, boolean force) {
        String style = getCSSHeaderStyles(context);
        if (TextUtils.isEmpty(fullWebHeaderStyle) || force) {
            fullWebHeaderStyle = getStyle(context, view, style);
        }
        return fullWebHeaderStyle;
    }

    /**
     * Expects a non-null template. The placeholders hold no regex metacharacters and the
     * replacement values are plain numbers or a name, so replaceAll acts as a literal replace
     * here.
     */
    private static String getStyle(Context context, WebView view, String style) {
        // Width, height and the bottom margin go in as dp, the margin being the height minus 10;
        // a 1000 px tall view at density 2 gives 490. A view that has not been laid out yet
        // reports 0 here.
        style = style.replaceAll("_WIDTH_", String.valueOf(MetricsConverter.getDpFromPx(view.getWidth())));
        style = style.replaceAll("_HEIGHT_", String.valueOf(MetricsConverter.getDpFromPx(view.getHeight())));
        style = style.replaceAll("_FONT_SIZE_", String.valueOf(PreferenceHelper.getFontSize()));
        style = style.replaceAll("_FONT_FAMILY_", String.valueOf("Helvetica"));
        style = style.replaceAll("_BOTTOM_MARGIN_", String.valueOf(MetricsConverter.getDpFromPx(view.getHeight()) - 10));
        return String.format("<script type=\"text/javascript\">%s</script><STYLE type =\"text/css\">%s</STYLE>", getJSFunctions(context), style);
    }

    /**
     * Reads the asset once. A read failure is swallowed and leaves null, so the next call tries
     * the file again.
     */
    private static String getCSSStyles(Context context) {
        if (TextUtils.isEmpty(cssStyles)) {
            try {
                cssStyles = getStringFromFile(context, "stylesheet.css");
            } catch (Exception e) {
            }
        }
        return cssStyles;
    }

    private static String getCSSHeaderStyles(Context context) {
        if (TextUtils.isEmpty(cssHeaderStyles)) {
            try {
                cssHeaderStyles = getStringFromFile(context, "stylesheet_header.css");
            } catch (Exception e) {
            }
        }
        return cssHeaderStyles;
    }

    private static String getJSFunctions(Context context) {
        if (TextUtils.isEmpty(jsFunctions)) {
            try {
                jsFunctions = getStringFromFile(context, "epub_extension.js");
            } catch (Exception e) {
            }
        }
        return jsFunctions;
    }

    private static String getStringFromFile(Context context, String nameOfFile) throws Exception {
        InputStream stream = context.getAssets().open(nameOfFile);
        return convertStreamToString(stream);
    }

    /**
     * Every line, including the last, gets a trailing newline, and CR LF endings become LF. Bytes
     * are decoded with the platform default charset.
     */
    private static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        is.close();
        return sb.toString();
    }

    public static void setWebViewFontSize(WebView view, int size) {
        // The page must define SetFontSize; a size of 16 becomes the call SetFontSize('16px').
        view.loadUrl("javascript:SetFontSize('" + size + "px');");
    }

    public static void clearStyles() {
        fullWebStyle = null;
        fullWebHeaderStyle = null;
        cssStyles = null;
        cssHeaderStyles = null;
    }

    public static void checkDeviceOrientation(int currentOrientation) {
        // The loaded script text is not cleared. Example: calls with 1, 1 and 2 clear the
        // stylesheet caches on the first and third call only.
        if (lastOrientation != currentOrientation) {
            lastOrientation = currentOrientation;
            clearStyles();
        }
    }
}
