/*
 * Robolectric tests for email log-in, sign-up, Facebook log-in and the ActMgr login checks. Each
 * test starts logged out, with no Facebook session and an empty PHPSESSID. Accounts are made
 * through the AppHarness helpers loginNewUser and newEmail, then driven through ActivityLogin and
 * ActivitySignUp by typing into fields, clicking buttons and waiting for a toast, a dialog or the
 * screen to finish. Results are read back through ActMgr getters and the shadow activity's started
 * intents and result codes. The Facebook path routes the result of ActivityFBLoginFragment back to
 * its caller by hand.
 */
package com.veldaro.funamt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.Session;
import com.pompeiicity.funamt.R;
import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.facilities.Poster;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J14 log in, J15 sign up, J16 Facebook log-in, and the login rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends AppHarness {

    /**
     * PHPSESSID is static in Poster and the Facebook session is process-wide, so both are cleared
     * before each test to stop a log-in leaking from one test into the next.
     */
    @Before
    public void loggedOut() {
        Session.setActiveSession(null);
        Poster.PHPSESSID = "";
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and clicks
     * reach their listeners.
     */
    private static Activity loginScreen(Intent intent) {
        return Robolectric.buildActivity(ActivityLogin.class, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Fills the login form, taps "login" and waits for the reply (a toast or the screen closing). */
    private static void logIn(Activity a, String email, String password) {
        // Clearing old toasts first means the wait below can only end on a toast from this tap,
        // not one left over from an earlier row.
        ShadowToast.reset();
        type(a, R.id.login_email, email);
        type(a, R.id.login_password, password);
        a.findViewById(R.id.login).performClick();
        waitFor(() -> a.isFinishing() || ShadowToast.getLatestToast() != null);
    }

    /**
     * Makes a "Robin" account and then drops the local login status and uid, so the account exists
     * on the server while the app is logged out; callers log back in with "secret1".
     */
    private static String registered() {
        String email = loginNewUser("Robin");
        ActMgr.setLoginStatus(GlobParams.NO_VALUE);
        ActMgr.setUid(App.getApplication(), "");
        return email;
    }

    @Test
    public void logInWithEmailOpensTheProfile() {
        String email = registered();
        Activity login = loginScreen(new Intent());
        logIn(login, email, "secret1");

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Intent next = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(ActivityProfile.class.getName(), next.getComponent().getClassName());
        assertTrue(ActMgr.checkLogin(login, false, -1));
        assertEquals(email, ActMgr.getEmail(login));
        assertEquals("Robin", ActMgr.getName(login));
        // The stored uid is expected to be 32 characters long.
        assertEquals(32, ActMgr.getUid(login).length());
    }

    @Test
    public void logInAskedForByAnotherScreenReturnsToIt() {
        String email = registered();
        // With CALLING_FROM_WHO set, the login screen must hand the extra back in its result and
        // start no profile screen.
        Activity login = loginScreen(new Intent().putExtra(ActivityLogin.CALLING_FROM_WHO, "add_comment"));
        logIn(login, email, "secret1");

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("add_comment", shadowOf(login).getResultIntent().getStringExtra(ActivityLogin.CALLING_FROM_WHO));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logInRefusesBadInput() {
        String email = registered();
        Activity login = loginScreen(new Intent());
        // Each row holds an email, a password and the toast text expected; the first three are
        // malformed emails, then an empty password and a wrong one.
        String[][] cases = {
                {"bob@example", "secret1", login.getString(R.string.invalid_email_address)},
                {"b@x.c", "secret1", login.getString(R.string.invalid_email_address)},
                {"bo b@example.com", "secret1", login.getString(R.string.invalid_email_address)},
                {email, "", login.getString(R.string.please_enter_password)},
                {email, "wrong12", login.getString(R.string.incorrect_user_or_password)},
        };
        for (String[] c : cases) {
            logIn(login, c[0], c[1]);
            // The message names the failing row by its email and password; the same screen is
            // reused for every row, so it must never finish.
            assertEquals(c[0] + "/" + c[1], c[2], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(login.isFinishing());
        assertFalse(ActMgr.getLoginStatus());
    }

    @Test
    public void signUpMakesAnAccountAndLogsIn() {
        Activity a = Robolectric.buildActivity(ActivitySignUp.class).setup().get();
        String email = newEmail();
        signUp(a, email, "secret1", "secret1", "Sammy7");
        waitFor(a::isFinishing);

        assertEquals(a.getString(R.string.sign_up_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityProfile.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ActMgr.checkLogin(a, false, -1));
        assertEquals("Sammy7", ActMgr.getName(a));
        // the new account is a real one: its password logs in
        ActMgr.setUid(a, "");
        assertTrue(ActMgr.autoLogin(a));
        assertEquals(email, ActMgr.getEmail(a));
    }

    private static void signUp(Activity a, String email, String pwd, String confirm, String name) {
        ShadowToast.reset();
        type(a, R.id.login_email, email);
        type(a, R.id.txtb_reg_pwd, pwd);
        type(a, R.id.txtb_reg_confirmpwd, confirm);
        type(a, R.id.txtb_reg_shownname, name);
        a.findViewById(R.id.register).performClick();
    }

    @Test
    public void signUpRefusesWhatItChecks() {
        Activity a = Robolectric.buildActivity(ActivitySignUp.class).setup().get();
        String email = newEmail();
        // Rows check a five-character password, a mismatched confirmation, a two-letter name and a
        // 25-character name; both names get the same message.
        String[][] cases = {
                {"nobody@nowhere", "secret1", "secret1", "Sammy", a.getString(R.string.invalid_email_address)},
                {email, "12345", "12345", "Sammy", a.getString(R.string.password_must_be_more_than_6_characters)},
                {email, "123456", "123457", "Sammy", a.getString(R.string.password_does_not_match)},
                {email, "123456", "123456", "Sa", a.getString(R.string.name_must_be_english_characters_and_numbers)},
                {email, "123456", "123456", "S234567890123456789012345", a.getString(R.string.name_must_be_english_characters_and_numbers)},
        };
        for (String[] c : cases) {
            signUp(a, c[0], c[1], c[2], c[3]);
            assertEquals(c[3] + "/" + c[1], c[4], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(ActMgr.getLoginStatus());

        // an email already registered gets the dialog, whose "log in" opens the login screen
        String taken = registered();
        signUp(a, taken, "123456", "123456", "Sammy");
        // The "signing up" progress dialog is an AlertDialog too: wait for the one that answers.
        String registered = a.getString(R.string.email_has_been_registered);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && registered.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog button's work is posted to the main looper, so it is idled before the started
        // activity is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(ActivityLogin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ActMgr.getLoginStatus());
    }

    /** Taps the stand-in Facebook button (it has no id) on the log-in screen that caller opened. */
    private static Activity facebookLogIn(Activity caller) {
        Intent fb = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(ActivityFBLoginFragment.class.getName(), fb.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(ActivityFBLoginFragment.class, fb).setup().get();
        findButton(a.getWindow().getDecorView(), "Log in with Facebook").performClick();
        waitFor(a::isFinishing);
        shadowOf(caller).receiveResult(fb, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        return a;
    }

    /**
     * Depth-first search of the view tree that returns the first Button whose text matches, or
     * null; contentEquals compares against the button's CharSequence text.
     */
    private static Button findButton(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    @Test
    public void facebookLogInFromLoginAndSignUpEndsOnTheProfile() {
        Activity login = loginScreen(new Intent());
        login.findViewById(R.id.login_with_facebook).performClick();
        Activity fb = facebookLogIn(login);
        assertTrue(login.isFinishing());
        assertProfileOfFacebookUser(fb);
        String uid = ActMgr.getUid(fb);

        // Closing the session and setting the status to "N" makes the second log-in start from a
        // logged-out state.
        Session.getActiveSession().closeAndClearTokenInformation();
        ActMgr.setLoginStatus(GlobParams.NO_VALUE);
        Activity signUp = Robolectric.buildActivity(ActivitySignUp.class).setup().get();
        signUp.findViewById(R.id.facebook_connect).performClick();
        fb = facebookLogIn(signUp);
        assertTrue(signUp.isFinishing());
        assertProfileOfFacebookUser(fb);
        assertEquals(uid, ActMgr.getUid(fb));
    }

    /**
     * Checks the success toast and the profile intent, and that the stored source is Facebook with
     * the expected associated id. It then opens the profile and waits until it shows the Facebook
     * user's name.
     */
    private static void assertProfileOfFacebookUser(Activity fb) {
        assertEquals(fb.getString(R.string.sign_up_successful), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(fb).getNextStartedActivity();
        assertEquals(ActivityProfile.class.getName(), next.getComponent().getClassName());
        assertEquals(ActMgr.SOURCE_FACEBOOK, ActMgr.getSource(fb));
        assertEquals("100000000000042", ActMgr.getAssociatedId(fb));
        Activity profile = Robolectric.buildActivity(ActivityProfile.class, next).setup().get();
        assertFalse(profile.isFinishing());
        waitFor(() -> "Alex Quinn Morgan".equals(text(profile, R.id.my_name)));
    }

    static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void loginCheckAsksForTheRightLogin() {
        // A plain Activity serves only as the caller, so any login screen it starts can be read
        // off its shadow.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // logged out: no uid, status "N" or no password each sends the user to the login screen
        assertFalse(ActMgr.checkLogin(a, true, 0, "reply_comment"));
        Intent asked = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), asked.getComponent().getClassName());
        assertEquals("reply_comment", asked.getStringExtra(ActivityLogin.CALLING_FROM_WHO));

        loginNewUser("Casey");
        assertTrue(ActMgr.checkLogin(a, true, 0));
        ActMgr.setLoginStatus(GlobParams.NO_VALUE);
        // Status "N" alone makes the check fail even when a uid is stored.
        assertFalse(ActMgr.checkLogin(a, false, 0));
        ActMgr.setLoginStatus(GlobParams.YES_VALUE);
        // An empty stored password makes the check fail and opens the login screen.
        ActMgr.setPassword(a, "");
        assertFalse(ActMgr.checkLogin(a, true, -1));
        assertEquals(ActivityLogin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // a Facebook user counts as logged in only while the Facebook session is open
        ActMgr.setSource(a, ActMgr.SOURCE_FACEBOOK);
        // With source set to Facebook and no open session, the check fails and opens the Facebook
        // log-in screen instead.
        assertFalse(ActMgr.checkLogin(a, true, 0));
        assertEquals(ActivityFBLoginFragment.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        Session s = new Session();
        Session.setActiveSession(s);
        s.open();
        // Once a session is opened, the same check passes and starts nothing.
        assertTrue(ActMgr.checkLogin(a, true, 0));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void loginStoresTheFieldsOfTheReply() {
        // a user with a profile, logged in again through the login screen
        String email = loginNewUser("Dana");
        // The gender, birthday and mood values are set on the server first, so the later log-in
        // can only get them back from its reply.
        assertTrue(ActMgr.updateProfile(App.getApplication(), ActMgr.FIELD_GENDER, "2", null));
        assertTrue(ActMgr.updateProfile(App.getApplication(), ActMgr.FIELD_BIRTHDAY, "1990-7-15", null));
        assertTrue(ActMgr.updateProfile(App.getApplication(), ActMgr.FIELD_MOOD_MESSAGE, "happy", null));
        String uid = ActMgr.getUid(App.getApplication());
        ActMgr.setLoginStatus(GlobParams.NO_VALUE);
        ActMgr.setUid(App.getApplication(), "");
        Activity login = loginScreen(new Intent());
        logIn(login, email, "secret1");

        assertEquals(uid, ActMgr.getUid(login));
        assertEquals("2", GlobParams.getUserData(login, "String", ActMgr.KEY_ACC_GENDER));
        assertEquals("1990-7-15", GlobParams.getUserData(login, "String", ActMgr.KEY_ACC_BIRTHDAY));
        assertEquals("happy", ActMgr.getMoodMsg(login));
        // The photo value is expected to be built from Poster.SERVER, "profile_photo/" and the
        // uid.
        assertEquals(Poster.SERVER + "profile_photo/" + uid + ".jpg", GlobParams.getUserData(login, "String", ActMgr.KEY_ACC_PHOTO));
        assertEquals(ActMgr.SOURCE_NATIVE, ActMgr.getSource(login));
        assertEquals("secret1", ActMgr.getPassword(login));
        assertFalse(App.isAdmin());

        // the admin flag comes from the reply's last field
        login = loginScreen(new Intent());
        // Logging in as the admin account sets App.isAdmin, and logging in again as the ordinary
        // user clears it.
        logIn(login, "admin@example.com", "admin123");
        assertTrue(login.isFinishing());
        assertTrue(App.isAdmin());
        login = loginScreen(new Intent());
        logIn(login, email, "secret1");
        assertFalse(App.isAdmin());
    }
}
