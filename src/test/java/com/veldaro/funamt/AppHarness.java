package com.veldaro.funamt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.pompeiicity.funamt.R;

import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.facilities.Poster;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.BeforeClass;

import backend.BackendServer;

/** Shared by the job tests: the backend replacement, waiting for the app's threads, and accounts. */
public abstract class AppHarness {

    /**
     * Keeps two addresses apart when newEmail is called twice within the same nanoTime reading.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    @BeforeClass
    public static void startBackend() {
        // Runs before the first test of each subclass, so every test talks to the backend
        // replacement.
        BackendServer.ensureStarted();
    }

    /** Runs the main looper until the condition holds; the app's own threads are real, so this polls. */
    public static void waitFor(BooleanSupplier condition) {
        // A 15 second limit for the whole wait, not for each poll.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Background threads deliver their results through the main looper, so posted work
            // must run before the condition can turn true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                // Gives the app's real background threads time to get on between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits, without running the main looper, until a list screen's load hands its page to the UI handler (what 0; a posted Runnable is what 0 too). */
    public static void waitForHandOver(Handler ui) {
        long end = System.currentTimeMillis() + 15000;
        // The main looper is not idled here, so a handed-over message stays queued and unhandled
        // when this returns.
        while (!ui.hasMessages(0)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Once the list shows its first page and footer, taps the footer's retry for the next page. When
     * the page is handed to the UI thread, and before that thread runs, the list is laid out as a
     * resize or a row tap does: it must still hold what its adapter told it of.
     */
    public static void nextPageOnUiThread(ListView list, Handler ui) {
        // The footer is the adapter's last entry, so more than ten entries means the first page is
        // shown with its footer after it.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 10);
        int shown = list.getAdapter().getCount();
        // getView builds a fresh footer view; clicking its retry starts the load of the next page.
        list.getAdapter().getView(shown - 1, null, list).findViewById(R.id.tap_to_retry).performClick();
        waitForHandOver(ui);
        // Growing the bottom by one pixel forces a new layout. A ListView throws
        // IllegalStateException on layout when its adapter's count changed without notifying it,
        // so this fails if the load changed the adapter off the UI thread.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
        // The count must not change until the UI thread handles the handed-over page.
        assertEquals(shown, list.getAdapter().getCount());
        // waitFor idles the main looper, which runs the queued hand-over and adds the page.
        waitFor(() -> list.getAdapter().getCount() > shown);
    }

    /** An e-mail address that no other test has registered. */
    public static String newEmail() {
        return "u" + System.nanoTime() + COUNTER.incrementAndGet() + "@example.com";
    }

    /** Registers an account on the backend and logs the app in with it, as ActivityLogin does. */
    public static String loginNewUser(String name) {
        String email = newEmail();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("EMAIL", email));
        params.add(new BasicNameValuePair("PASSWORD", "secret1"));
        params.add(new BasicNameValuePair("NAME", name));
        params.add(new BasicNameValuePair("SOURCE", ActMgr.SOURCE_NATIVE));
        // Field 0 of the reply is the result code; "100" means the account was registered.
        assertEquals("100", Poster.getPostResult(new Poster().post(Poster.API_REGISTER, params), 0));
        login(email, "secret1");
        return email;
    }

    /** Uploads file for the logged-in user, under the field names the upload screen sends; returns its key. */
    public static String upload(String title, File file) {
        Map<String, String> params = new HashMap<String, String>();
        // The uid comes from the logged-in app, so a login must come first.
        params.put("U_ID", ActMgr.getUid(App.getApplication()));
        params.put("TITLE", title);
        String reply = Poster.post(Poster.API_UPLOAD_FILE, params, Collections.singletonMap("file", file));
        // The whole reply is the failure message, so a refused upload shows what the backend said.
        assertEquals(reply, "100", Poster.getPostResult(reply, 0));
        // Field 2 of a successful reply holds the uploaded file's key.
        return Poster.getPostResult(reply, 2);
    }

    /** Logs the app in as ActivityLogin does on a "100" reply. */
    public static void login(String email, String password) {
        App app = App.getApplication();
        ActMgr.setEmail(app, email);
        ActMgr.setPassword(app, password);
        ActMgr.setLoginStatus(GlobParams.YES_VALUE);
        // Fails the test unless the stored email and password actually log in.
        assertEquals(true, ActMgr.autoLogin(app));
    }
}
