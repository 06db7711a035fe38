/*
 * Robolectric tests cover the settings screen, the age rule behind unsafe mode, and the abuse
 * reports list. The settings tests check the notification switch, the version line, the intents
 * behind the mail, share and developer entries, and unsafe mode, which needs a login and an age of
 * at least 22 worked out from the stored birthday. The abuse report tests file real reports
 * through PictureLister, then check row wording, the taps that open the reported thing, the switch
 * to reviewed reports and paging on the UI thread. One test binds the adapter straight to
 * hand-made rows to check the wording for each review status.
 */
package com.veldaro.funamt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pompeiicity.funamt.R;
import com.veldaro.moody.adapters.AbuseReportsAdpt;
import com.veldaro.moody.calls.ActMgr;
import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.calls.PublicCalls;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** J27 settings and J28 abuse reports. */
@RunWith(RobolectricTestRunner.class)
public class SettingsReportsTest extends AppHarness {

    /**
     * Reads a view's text by id from any root, whether a window's decor view or a single list row.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the view and returns the activity it started, or null if the click started none.
     */
    private static Intent click(android.app.Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void settingsSwitchNotificationsShowVersionAndSendIntents() {
        ActivitySettings s = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // Notifications are ON by default. In the choice dialog, item 1 sets OFF both in the
        // stored setting and on the switch label.
        assertEquals("ON", text(s.getWindow().getDecorView(), R.id.notification_switch));
        s.findViewById(R.id.notification).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("OFF", GlobParams.getStringData(GlobParams.KEY_NOTIFICATION_ON_OFF));
        assertFalse(GlobParams.getIfNotificationOn());
        assertEquals("OFF", text(s.getWindow().getDecorView(), R.id.notification_switch));
        // The version line is the version name, two spaces, then the version code in brackets.
        assertEquals("1.0  (1)", text(s.getWindow().getDecorView(), R.id.app_version_name));

        // Report a problem wraps an ACTION_SEND mail in a chooser, while Tell friends sends plain
        // text directly.
        Intent mail = click(s, R.id.report_problem);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("support@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent share = click(s, R.id.tell_friends);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("This app is amazingly funny"));
        assertEquals(Intent.ACTION_VIEW, click(s, R.id.developer).getAction());
    }

    @Test
    public void unsafeModeNeedsLoginAndAge22() {
        ActivitySettings s = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // While logged out, the unsafe-mode tap only explains that login is needed; its positive
        // button opens ActivityLogin for a result, tagged with who asked.
        s.findViewById(R.id.unsafe_mode).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You must log in to enable the unsafe mode", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent login = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        assertEquals("setting_unsafe_mode", login.getStringExtra(ActivityLogin.CALLING_FROM_WHO));

        loginNewUser("Yuri");
        // A birthday one day short of 22 years gives age 21, so unsafe mode is refused and stays
        // off.
        GlobParams.setData(ActMgr.KEY_ACC_BIRTHDAY, LocalDate.now().minusYears(22).plusDays(1).toString());
        s.findViewById(R.id.unsafe_mode).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You must be at least 22 years old to enable the unsafe mode", shadowOf(d).getMessage().toString());
        assertFalse(GlobParams.getIfUnsafeModeOn());

        // Exactly 22 years today is enough; item 0 of the dialog turns unsafe mode ON.
        GlobParams.setData(ActMgr.KEY_ACC_BIRTHDAY, LocalDate.now().minusYears(22).toString());
        s.findViewById(R.id.unsafe_mode).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(GlobParams.getIfUnsafeModeOn());
        assertEquals("ON", text(s.getWindow().getDecorView(), R.id.unsafe_mode_switch));
    }

    @Test
    public void ageFromStoredBirthday() {
        LocalDate today = LocalDate.now();
        // Age counts whole years: today minus 22 years gives 22, one day later gives 21 because
        // the birthday has not come yet, and 40 years and one month gives 40. Empty, all-zero and
        // future dates all give 0.
        assertEquals(22, PublicCalls.getAgeByBirthday(today.minusYears(22).toString()));
        assertEquals(21, PublicCalls.getAgeByBirthday(today.minusYears(22).plusDays(1).toString()));
        assertEquals(40, PublicCalls.getAgeByBirthday(today.minusYears(40).minusMonths(1).toString()));
        assertEquals(0, PublicCalls.getAgeByBirthday(""));
        assertEquals(0, PublicCalls.getAgeByBirthday("0000-00-00"));
        assertEquals(0, PublicCalls.getAgeByBirthday(today.plusYears(1).toString()));
    }

    @Test
    public void abuseReportsListOpenReportedThingsAndSwitchToReviewed() throws Exception {
        // Olga uploads a picture; Rex reports it as spam with a description, then reports Olga's
        // profile with none.
        loginNewUser("Olga");
        String ownerUid = ActMgr.getUid(App.getApplication());
        File png = File.createTempFile("pic", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        String pic = upload("a reported picture", png);
        loginNewUser("Rex");
        PictureLister.report_post(GlobParams.REPORT_POST_TYPE_PICTURE, GlobParams.REPORT_POST_REASON_SPAM, pic, "", "pure spam");
        PictureLister.report_post(GlobParams.REPORT_POST_TYPE_PROFILE, GlobParams.REPORT_ABUSE_REASON_BAD_PROFILE_INFO, ownerUid, "", "");

        ActivitySettings s = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        Intent open = click(s, R.id.abuse_reports);
        ActivityAbuseReports r = Robolectric.buildActivity(ActivityAbuseReports.class, open).setup().get();
        assertEquals("Unreviewed reports", text(r.getWindow().getDecorView(), R.id.title));
        ListView lv = r.findViewById(R.id.listview);
        waitFor(() -> lv.getAdapter() != null);
        // Two unreviewed rows, with the profile report, filed last, first; an empty description
        // reads "No description".
        assertEquals(2, lv.getAdapter().getCount());
        View profile = lv.getAdapter().getView(0, null, lv), post = lv.getAdapter().getView(1, null, lv);
        assertEquals("Reported as inappropriate profile info", text(profile, R.id.report_reason));
        assertEquals("Profile", text(profile, R.id.type));
        assertEquals("No description", text(profile, R.id.text));
        assertEquals("Reported as spam", text(post, R.id.report_reason));
        assertEquals("Post", text(post, R.id.type));
        assertEquals("pure spam", text(post, R.id.text));
        // Unreviewed rows hide the result line.
        assertEquals(View.GONE, post.findViewById(R.id.result).getVisibility());

        // Tapping a post report opens that picture's comments, and tapping a profile report opens
        // that person by UID.
        post.findViewById(R.id.object_container).performClick();
        Intent comments = shadowOf(r).getNextStartedActivity();
        assertEquals(ActivityComments.class.getName(), comments.getComponent().getClassName());
        assertEquals(pic, comments.getStringExtra(ActivityComments.KEY_DISPLAY_PICTURE));
        profile.findViewById(R.id.object_container).performClick();
        Intent person = shadowOf(r).getNextStartedActivity();
        assertEquals(ActivityPerson.class.getName(), person.getComponent().getClassName());
        assertEquals(ownerUid, person.getStringExtra(ActivityPerson.INPUT_UID));

        // The refresh button opens a menu whose first item switches to reviewed reports; the
        // button is visible again once the reload ends, and no report has been reviewed yet.
        r.findViewById(R.id.refresh).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Reviewed reports", menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        waitFor(() -> r.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);
        assertEquals("Reviewed reports", text(r.getWindow().getDecorView(), R.id.title));
        assertEquals(0, lv.getAdapter().getCount());
    }

    @Test
    public void abuseReportsAddTheNextPageOnTheUiThread() {
        loginNewUser("Ines");
        String uid = ActMgr.getUid(App.getApplication());
        // Eleven profile reports from the same user fill the list for the next-page check.
        for (int i = 0; i < 11; i++)
            PictureLister.report_post(GlobParams.REPORT_POST_TYPE_PROFILE, GlobParams.REPORT_ABUSE_REASON_BAD_PROFILE_INFO, uid, "", "report " + i);
        Intent open = click(Robolectric.buildActivity(ActivitySettings.class).setup().get(), R.id.abuse_reports);
        ActivityAbuseReports r = Robolectric.buildActivity(ActivityAbuseReports.class, open).setup().get();
        // nextPageOnUiThread gets the list and the screen's handleUiMessage, the same pairing used
        // for the notification list's paging check.
        nextPageOnUiThread(r.findViewById(R.id.listview), r.handleUiMessage);
    }

    @Test
    public void reviewResultsAndRemovedContent() {
        ArrayList<Map> list = new ArrayList<Map>();
        // Status 1 reads "Investigating" and keeps the row clickable. Status 2 reads "Removed" and
        // status 3 the unsafe-mode text; both show their content as gone and make the row not
        // clickable.
        for (String status : new String[]{"1", "2", "3"}) {
            Map<String, String> m = new HashMap<String, String>();
            m.put(PictureLister.ABUSE_REPORT_TYPE, "1");
            m.put(PictureLister.ABUSE_REPORT_REASON, GlobParams.REPORT_POST_REASON_OFFENSIVE);
            m.put(PictureLister.ABUSE_REPORT_CMT_ID, "");
            m.put(PictureLister.ABUSE_REPORT_STATUS, status);
            m.put(PictureLister.ABUSE_REPORT_IMAGE_URL, "");
            list.add(m);
        }
        ListView lv = new ListView(App.getApplication());
        // The row click listener does nothing, since only the bound text and clickability are
        // checked.
        AbuseReportsAdpt adapter = new AbuseReportsAdpt(App.getApplication(), list, v -> { });
        View[] rows = {adapter.getView(0, null, lv), adapter.getView(1, null, lv), adapter.getView(2, null, lv)};
        assertEquals("Investigating", text(rows[0], R.id.result));
        assertTrue(rows[0].findViewById(R.id.object_container).isClickable());
        assertEquals("Removed", text(rows[1], R.id.result));
        assertEquals("Content removed", text(rows[1], R.id.type));
        assertFalse(rows[1].findViewById(R.id.object_container).isClickable());
        assertEquals("Set as visible in unsafe mode", text(rows[2], R.id.result));
        assertEquals("Content is invisible", text(rows[2], R.id.type));
        assertFalse(rows[2].findViewById(R.id.object_container).isClickable());
        assertEquals("Reported as offensive material", text(rows[0], R.id.report_reason));
    }
}
