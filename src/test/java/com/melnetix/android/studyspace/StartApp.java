/*
 * Starts the launcher activity through startLauncher, draws its decor view into a bitmap the size
 * of the window, and writes that bitmap as a PNG. It then walks the view tree and prints the text
 * of each visible TextView. It asserts nothing, so its only outputs are the screenshot file and
 * the printed lines.
 */
package com.melnetix.android.studyspace;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): opens the manifest's launcher activity, saves a screenshot of the first screen to
 * target/start/screen.png and prints its visible text. Run on its own with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        Activity activity = startLauncher();
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a width or height of 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/screen.png");
        // On a first run this creates target/start; the stream below fails if the folder is still
        // missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " (screenshot: " + file + ")");
        printText(root);
    }

    private static void printText(View view) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A hint is printed in brackets before the text, as in "[Name] Alice"; a TextView with no
        // text but a hint prints only the bracketed hint.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            System.out.println((text.getHint() != null ? "[" + text.getHint() + "] " : "") + text.getText());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println("[" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
