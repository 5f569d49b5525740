/*
 * Serves as the base for the app's Robolectric tests, with helpers that drive real screens and
 * that call the StubServer over HTTP. The main looper is paused, so nothing posted to it runs
 * until idle or waitUntil runs it. Server replies and database results arrive from other threads,
 * which is why tests poll with waitUntil instead of calling idle once. Each test starts with the
 * database helper cleared and ends by cancelling outstanding requests and waiting for background
 * work. The api, token and connect helpers go around the app to read or change server state.
 */
package com.melnetix.android.studyspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.activities.MainActivity;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the app runs from its launcher against the stand-in server (AppTestRunner).
 */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {AppTestCase.RealTabHost.class, AppTestCase.RealTabSpec.class})
public abstract class AppTestCase {

    /** Lets TabHost run its own code (the Study and Search screens have tabs): Robolectric's shadow adds no tab views. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Declares no shadow methods, so TabSpec runs its own code, as RealTabHost does for TabHost.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * Each test starts as a fresh install: the app keeps its database helper in a static field, which outlives the
     * application of the test before and holds its closed database.
     */
    @Before
    public void forgetDatabase() throws Exception {
        // The field is static, so it is set with a null target. The name must match the field in
        // DatabaseHelper, or getDeclaredField throws NoSuchFieldException and every test fails
        // during setup.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Cancels the requests still under way and lets the background work end, so no answer of this test reaches the
     * next one's screens.
     */
    @After
    public void endWork() {
        // A filter that accepts every request cancels all of them, whatever their tag.
        StudyspaceApp.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        // Waiting after the cancel lets tasks already running, and results already posted to the
        // main looper, finish inside this test.
        waitForBackgroundWork();
    }

    /**
     * Waits until the background work has ended and its results are delivered: no request of the app is under way
     * and the task pool (database work) stays idle for a fifth of a second while the main looper runs.
     */
    public static void waitForBackgroundWork() {
        // The active count and queue of AsyncTask's pool show whether any database task is still
        // running or waiting.
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A one-element array, so the anonymous class can carry the count from one poll to the
        // next.
        final int[] quiet = {0};
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any busy poll resets the run: quiet, quiet, busy gives 1, 2, 0. The ten polls
                // must therefore be quiet in a row.
                quiet[0] = requestsUnderWay() == 0 && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                        ? quiet[0] + 1 : 0;
                // Ten consecutive quiet polls end the wait, because a single quiet poll could fall
                // between one task ending and the next one being queued.
                return quiet[0] >= 10;
            }
        });
    }

    /** The app's requests not yet finished: the queue holds each until its answer is delivered. */
    private static int requestsUnderWay() {
        final int[] count = {0};
        // cancelAll is used here only to visit each request. The filter counts the request and
        // returns false, so nothing is cancelled.
        StudyspaceApp.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                count[0]++;
                return false;
            }
        });
        return count[0];
    }

    /** Makes the fragment's view again without a detach from its screen, as a back-stack return or a pager does. */
    public static void remakeView(android.support.v4.app.Fragment fragment) {
        // detach destroys the fragment's view while the fragment stays added, and attach then
        // builds a new view. commitNow runs each step at once instead of posting it to the paused
        // looper.
        fragment.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        fragment.getFragmentManager().beginTransaction().attach(fragment).commitNow();
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        // With the looper paused, posted work runs only here. Tasks scheduled for a later time
        // stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: replies and database results arrive on other threads. */
    public static void waitUntil(Callable<Boolean> condition) {
        // The 15-second limit is on wall-clock time, not the looper's clock, because the awaited
        // work runs on real threads.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                // The looper runs first, so results posted since the last poll are delivered
                // before the condition is checked.
                idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws AssertionError, an Error, which passes straight through the
                    // catch of Exception below.
                    fail("condition not met in time");
                }
                // The short sleep gives the other threads time to progress between polls.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Checked exceptions from the condition become AssertionError, so callers need not
            // declare them.
            throw new AssertionError(e);
        }
    }

    /** The launcher activity, created from the manifest's launcher intent. */
    public static Activity startLauncher() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Reads the launcher from the manifest, so the test starts whatever activity is declared
        // there instead of a fixed class.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup drives create, start, postCreate, resume and visible, so the returned activity is
        // on screen.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** The activity that the given one started last, created and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started activity is taken
        // only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checks the target class before building, so a wrong screen fails here with both class
        // names in the message.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in through the launcher's form and returns the main screen it opens. */
    public static MainActivity login(String email, String password) throws Exception {
        final Activity launcher = startLauncher();
        type(launcher, R.id.login_email, email);
        type(launcher, R.id.login_password, password);
        launcher.findViewById(R.id.login_button).performClick();
        // The launcher finishing marks the end of sign-in; the MainActivity it started is then
        // taken and built.
        waitUntil(launcher::isFinishing);
        return next(launcher, MainActivity.class);
    }

    /** Picks a drawer entry as a tap on it does. */
    public static void openDrawerItem(MainActivity main, int position) {
        // The drawer fragment's view is the ListView itself.
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // With a null view, the list's item listener runs with the position used as both position
        // and id.
        drawer.performItemClick(null, position, position);
        // Runs the work the click posted to the paused looper.
        idle();
    }

    /** The text of the drawer row's count badge, or null while it is hidden. */
    public static String drawerBadge(MainActivity main, int position) {
        ListView list = (ListView) main.findViewById(R.id.navigation_drawer);
        // Builds a fresh row from the adapter instead of reading the one on screen, so the result
        // follows the adapter's current data even for a row that is off screen.
        TextView count = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.menu_updates_count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
    }

    // Works for any TextView, EditText included. An id missing from the activity's layout gives a
    // NullPointerException.
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The message of the latest alert dialog, which is then dismissed. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless a dialog was shown and is still showing. Because the dialog is dismissed, a
        // second call with no new dialog fails on isShowing.
        assertTrue(dialog != null && dialog.isShowing());
        dialog.dismiss();
        // The message is read after dismissal, from the shadow, which still holds it.
        return shadowOf(dialog).getMessage().toString();
    }

    // The active network saved when going offline, so going online can restore it. The field is
    // static and shared by every test in the same JVM.
    private static NetworkInfo network;

    /** Takes the device's network away, or gives it back. */
    public static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            // Saved only when going offline, so setOnline(true) restores whatever the last
            // setOnline(false) call saved.
            network = connectivity.getActiveNetworkInfo();
        }
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    // ------------------------------------------------------------------ the stand-in server, directly

    /** Asks the stand-in server directly; the body of the reply, also for an error status. */
    public static String api(String method, String path, String form) throws Exception {
        // Sends no token, so the server sees an anonymous caller.
        return body(connect(method, path, null, form));
    }

    /** Asks the stand-in server as the given user, who must be let in; the JSON of the reply. */
    public static Object api(String email, String password, String method, String path, String form) throws Exception {
        HttpURLConnection connection = connect(method, path, token(email, password), form);
        // Any status of 400 or above fails the test, with the method, path and status in the
        // message.
        assertTrue(method + " " + path + ": " + connection.getResponseCode(), connection.getResponseCode() < 400);
        // nextValue gives a JSONObject or a JSONArray depending on the body, hence the Object
        // result.
        return new JSONTokener(body(connection)).nextValue();
    }

    /** The token the server hands out for a sign-in. */
    public static String token(String email, String password) throws Exception {
        // Signs in through the form endpoint and reads user.authentication_token from the reply.
        // Both values are encoded, so characters such as @ and & survive inside the form.
        return new JSONObject(api("POST", "/users/sign_in.json", "user[email]=" + encode(email)
                + "&user[password]=" + encode(password))).getJSONObject("user").getString("authentication_token");
    }

    public static String encode(String value) throws Exception {
        // Encodes the way HTML forms do: a space becomes + and @ becomes %40.
        return URLEncoder.encode(value, "UTF-8");
    }

    /** A request to the stand-in server, sent; the token, unless null, names the user; form is "k=v&..." encoded. */
    private static HttpURLConnection connect(String method, String path, String token, String form) throws Exception {
        // The base URL comes from the system property that AppTestRunner sets, so every call goes
        // to this test class's server.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("studyspace.server") + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            // The header is sent only when a token is given.
            connection.setRequestProperty("X-AUTH-TOKEN", token);
        }
        if (form != null) {
            // Without a form, nothing is sent until the caller reads the response code.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // try-with-resources closes the stream once the body is written.
            try (OutputStream body = connection.getOutputStream()) {
                body.write(form.getBytes("UTF-8"));
            }
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws Exception {
        // For statuses of 400 or above, getInputStream throws, so the reply body is read from
        // getErrorStream instead.
        try (InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream()) {
            // \A matches only at the start of input, so next returns the whole stream as one
            // token. An empty body has no token and yields the empty string.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
