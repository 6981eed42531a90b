/*
 * Drives Notice persistence against the app database. saveAll with true leaves only the notices
 * just given. With false, it replaces the row of a notice_id already stored. loadAll lists notice
 * 7 before 9, and update writes the read flag.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.model.Notice;

@RunWith(RobolectricTestRunner.class)
public class NoticeStoreTest {

    private static JSONObject notice(int id, String title) throws Exception {
        return new JSONObject().put("notice_id", id).put("title_content", title)
                .put("detail_content", "body " + id).put("posting_start_datetime", "2026-12-01T10:00:00Z");
    }

    @Test
    public void savesLoadsAndUpdatesNoticesInTheCopiedDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The helper's database must report schema version 5.
        assertEquals(5, DatabaseHelper.getInstance(context).getDatabase().getVersion());

        Notice.saveAll(context, new JSONArray().put(notice(7, "first")).put(notice(9, "second")), true);
        // Saving the same notice again replaces its row instead of adding one.
        Notice.saveAll(context, new JSONArray().put(notice(7, "first again")), false);

        ArrayList<Notice> all = Notice.loadAll(context);
        assertEquals(2, all.size());
        assertEquals(7, all.get(0).noticeId);
        assertEquals("first again", all.get(0).title);
        // A freshly saved notice has readFlag 0.
        assertEquals(0, all.get(0).readFlag);

        // A Notice with only its id and flag set is enough for update; the row keeps its title, so
        // only the flag changes.
        Notice read = new Notice();
        read.noticeId = 9;
        read.readFlag = 1;
        read.update(context);
        Notice reloaded = Notice.loadAll(context).get(1);
        assertEquals("second", reloaded.title);
        assertEquals(1, reloaded.readFlag);

        // Saving with true drops notices 7 and 9, leaving only 11.
        Notice.saveAll(context, new JSONArray().put(notice(11, "only")), true);
        assertEquals(1, Notice.loadAll(context).size());
    }
}
