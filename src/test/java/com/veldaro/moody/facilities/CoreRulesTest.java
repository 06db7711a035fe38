/*
 * Robolectric tests that fix the behaviour of the app's backend helpers, as seen from the caller's
 * side. The tests cover splitting semicolon replies, turning PHP-serialized text into maps, a
 * download that cannot start, and the login screen when nothing answers. Asynchronous outcomes are
 * awaited with waitFor inherited from AppHarness. One test swaps the static Poster.API_LOGIN and
 * puts it back in a finally block, so tests that run later see the original address.
 */
package com.veldaro.moody.facilities;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.pompeiicity.funamt.R;
import com.veldaro.funamt.ActivityLogin;
import com.veldaro.funamt.App;
import com.veldaro.funamt.AppHarness;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules under every backend call: reply fields, serialized lists, a post that fails. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest extends AppHarness {

    @Test
    public void replyFieldsAreSplitOnSemicolonsAndMissingOnesAreEmpty() {
        // Field 0 is the text before the first semicolon and field 2 is the last field. Asking for
        // field 3 of a three-field reply, an empty middle field, a reply with no semicolon, an
        // empty reply and null must all give the value shown, never an exception.
        assertEquals("100", Poster.getPostResult("100;7;Ann", 0));
        assertEquals("Ann", Poster.getPostResult("100;7;Ann", 2));
        assertEquals("", Poster.getPostResult("100;7;Ann", 3));
        assertEquals("", Poster.getPostResult("100;;Ann", 1));
        assertEquals("212", Poster.getPostResult("212", 0));
        assertEquals("", Poster.getPostResult("", 0));
        assertEquals("", Poster.getPostResult(null, 0));
    }

    @Test
    public void nestedListsHaveIntegerKeysAndStringValues() throws Exception {
        // "é" is two bytes in UTF-8, as PHP counts string lengths.
        String reply = "a:1:{s:4:\"list\";a:2:{i:0;a:2:{s:5:\"title\";s:5:\"café\";s:3:\"_id\";i:12;}"
                + "i:1;a:1:{s:4:\"pics\";a:1:{i:0;s:3:\"x.g\";}}}}";
        // The integer keys i:0 and i:1 must come back as Integer keys, which is why list.get(0)
        // finds the first row. The serialized integer i:12 must come back as the string "12".
        Map list = (Map) ((Map) new SerializedPhpParser(reply).parse()).get("list");
        assertEquals(2, list.size());
        Map first = (Map) list.get(0);
        assertEquals("café", first.get("title"));
        assertEquals("12", first.get("_id"));
        assertEquals("x.g", ((Map) ((Map) list.get(1)).get("pics")).get(0));
        // A reply that is only a status code, such as 212, must make parse throw, so callers can
        // tell an empty result from a list.
        try {
            new SerializedPhpParser("212").parse();
            fail("a bare status is not a list");
        } catch (Exception expected) {
        }
    }

    @Test
    public void downloadFromAnAddressWithoutSchemeFails() {
        String[] failed = new String[1];
        DownloaderEx d = new DownloaderEx("photo.jpg", new File(App.getApplication().getCacheDir(), "photo").getPath(), 100L, new DownloaderEx.Callback() {
            @Override public void onProcessing(int downloaded, int total) {}
            @Override public void onFinish(String filename) {}
            @Override public void onFailed(String filename, String err_msg) { failed[0] = err_msg; }
        });
        waitFor(() -> failed[0] != null);
        // Once the failure has been reported, the downloader must no longer count as running.
        assertFalse(d.isRunning);
    }

    @Test
    public void loginWhenTheBackendDoesNotAnswerSaysSo() {
        String api = Poster.API_LOGIN;
        // An address expected to have no listener, so the connection fails instead of getting a
        // reply.
        Poster.API_LOGIN = "http://127.0.0.1:9/login.php";
        try {
            // post must turn the failed connection into a negative number as text, not throw.
            assertTrue(Integer.parseInt(new Poster().post(Poster.API_LOGIN, new ArrayList<>())) < 0);
            ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
            ((EditText) login.findViewById(R.id.login_email)).setText("someone@example.com");
            ((EditText) login.findViewById(R.id.login_password)).setText("secret1");
            login.findViewById(R.id.login).performClick();
            String expected = login.getString(R.string.we_can_not_process_your_request_at_the_moment);
            // The login click is expected to reach the same dead address and end in the generic
            // cannot-process toast.
            waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The field is static and shared with every later test in the JVM, so it must be
            // restored even when an assertion fails.
            Poster.API_LOGIN = api;
        }
    }
}
