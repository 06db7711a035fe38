/*
 * Robolectric tests that pin down the rules of picture-list loading and of the browse-history
 * file. The paging test seeds data with FeedJobsTest.seed, then follows the first page into the
 * next by passing the last _id back as the start value. It then checks an unknown category and a
 * dead endpoint. The history test writes the category list first, then builds the history from an
 * empty file through write_history and auto_history, and trims it with remove_history.
 */
package com.veldaro.funamt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldaro.moody.calls.GlobParams;
import com.veldaro.moody.calls.PictureLister;
import com.veldaro.moody.calls.PublicCalls;
import com.veldaro.moody.facilities.BrowseHistory;
import com.veldaro.moody.facilities.Poster;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the feed jobs rest on: list loads, paging, the browse-history file. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest extends AppHarness {

    /** A list load is filled, empty (the backend's "212") or null (no answer); the next page starts below the last _id. */
    @Test
    public void listLoadResultsAndPaging() throws Exception {
        FeedJobsTest.seed();
        Map first = PictureLister.getList("FUNNY", "0", PictureLister.ORDER_ZA);
        assertEquals(10, first.size());
        // The result map is read by int position, so key 9 is the tenth and last row of the first
        // page; its _id string becomes the start of the next page.
        int last = Integer.parseInt((String) ((Map) first.get(9)).get(PictureLister._ID));
        Map next = PictureLister.getList("FUNNY", last + "", PictureLister.ORDER_ZA);
        assertTrue(next.size() >= 2);
        // Every row of the next page must have a smaller id than that start, which is what lets
        // ORDER_ZA paging move downward without repeats.
        for (int i = 0; i < next.size(); i++)
            assertTrue(Integer.parseInt((String) ((Map) next.get(i)).get(PictureLister._ID)) < last);

        assertEquals(0, PictureLister.getList("NO_SUCH_CATEGORY", "0", PictureLister.ORDER_ZA).size());

        // Poster.API_GET_PICTURES is a static field, so the finally block puts the saved value
        // back or every later test would load from the closed endpoint.
        String api = Poster.API_GET_PICTURES;
        Poster.API_GET_PICTURES = FeedJobsTest.CLOSED;
        try {
            assertNull(PictureLister.getList("FUNNY", "0", PictureLister.ORDER_ZA));
        } finally {
            Poster.API_GET_PICTURES = api;
        }
    }

    /** Places are kept only for known categories; auto entries keep one per category, moved only to a lower id; marked names are deleted. */
    @Test
    public void historyFileAddAndDelete() {
        // The category list is saved to category.obj under mainDir before any history call; the
        // checks below count on FUNNY being a known category and NO_SUCH_CATEGORY not.
        PublicCalls.write_object(App.getApplication(), PictureLister.getCategories(), GlobParams.mainDir() + "category.obj");
        // Starting from a missing cache file makes the entry counts below exact.
        new File(BrowseHistory.CACHE_FILE).delete();
        BrowseHistory.write_history("NO_SUCH_CATEGORY", "5", "");
        assertEquals(0, BrowseHistory.get_history().size());

        BrowseHistory.write_history("FUNNY", "50", "");
        BrowseHistory.write_history("FUNNY", "40", "");
        // Auto entries trace as 30 kept, 35 ignored because it is higher, then 20 replacing it, so
        // "Newest" ends at 20.
        BrowseHistory.auto_history("NEWEST", "30", "");
        BrowseHistory.auto_history("NEWEST", "35", "");
        BrowseHistory.auto_history("NEWEST", "20", "");
        Map<String, Map<String, String>> history = BrowseHistory.get_history();
        // write_history keys are the display name plus the id ("Funny50"), while the auto entry
        // has the bare name; a TreeSet equals the keySet by content.
        assertEquals(new TreeSet<String>(java.util.Arrays.asList("Funny50", "Funny40", "Newest")), history.keySet());
        assertEquals("20", history.get("Newest").get(BrowseHistory.KEY_LAST_ITEM_ID));
        assertEquals("FUNNY", history.get("Funny40").get(BrowseHistory.KEY_CATEGORY_CODE));

        // The map's values name the entries to delete, so removing Funny50 and Newest leaves
        // Funny40 alone.
        Map<String, String> marked = new HashMap<String, String>();
        marked.put("0", "Funny50");
        marked.put("2", "Newest");
        BrowseHistory.remove_history(marked);
        assertEquals(new TreeSet<String>(java.util.Arrays.asList("Funny40")), BrowseHistory.get_history().keySet());
    }
}
