/*
 * Robolectric tests drive the app's top screen against the fake server in server, whose seed and
 * per-user JSON the app reads and writes, so tests arrange data there and check it afterwards.
 * Most tests sign in the demo member through myPage, which grants location permissions and sets
 * the location mode before the activity is built. They then open the check-in tab and feed a GPS
 * fix through the shadow LocationManager. Helpers read results back from the views: rows lists a
 * section's store names, map pulls the GoogleMap out of the check-in fragment, and openStore taps
 * a row to reach the store page. Waiting is done with waitFor on a visible condition.
 */
package jp.ne.brinonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.fragment.MypageFragment;
import app.model.Yakata;

/** Store jobs 20 to 22: the check-in tab, the store page and the favourite-store editor. */
public class StoreJobsTest extends AppTest {
    /** Tokyo station; the seed's 東京駅前店 and the added 丸の内店 are within their 300 m of it. */
    private static final double LAT = 35.6812, LNG = 139.7671;

    /** Adds a store near Tokyo station to the seed's three (東京駅前店 near; 新宿店, 大阪店 far). */
    private void addNearStore() throws Exception {
        // Mutates the seed itself, so it only takes effect if called before the check-in tab asks
        // for the store list. The new store lies about 294 m from LAT/LNG: 0.0008° of latitude is
        // about 89 m and 0.0031° of longitude at this latitude about 280 m, just inside its
        // enable_distance of 300.
        server.state().seed.getJSONArray("stores").put(new JSONObject().put("yakata_id", "Y004").put("yakata_name", "丸の内店")
                .put("latitude", 35.6820).put("longitude", 139.7640).put("yakata_url", "https://www.mall.example/marunouchi/")
                .put("enable_distance", 300).put("checkin_mile", 10));
    }

    /** Signs in, gives the device location services in the given mode and opens the check-in tab. */
    private TopActivity openCheckinTab(int locationMode) throws Exception {
        // get() hands back the already set-up activity and drops the controller, so callers
        // needing lifecycle control use myPage directly.
        TopActivity top = myPage(locationMode).get();
        click(top, R.id.grandmenu_checkin);
        return top;
    }

    /**
     * Returns the controller rather than the activity so a test can pause, stop and destroy the
     * screen itself, as the maintenance test does.
     */
    private ActivityController<TopActivity> myPage(int locationMode) throws Exception {
        signInDemo();
        // Permissions, the location mode and the GPS provider are all set before setup(), so the
        // activity sees them from its first lifecycle callbacks.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, locationMode);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // setup() runs create, start, resume and the first layout, so the returned activity is
        // already resumed.
        return Robolectric.buildActivity(TopActivity.class, new Intent(context, TopActivity.class)).setup();
    }

    /** The check-in tab with a fix at Tokyo station, once its stores are listed. */
    private TopActivity checkinAtTokyo() throws Exception {
        TopActivity top = openCheckinTab(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        // A small accuracy and a current timestamp make a fresh, precise fix.
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners the app registered with the shadow
        // LocationManager.
        shadowOf(locationManager()).simulateLocation(fix);
        // The "other" section fills only once the store list has come back, so an empty list means
        // the tab has not finished loading.
        waitFor(() -> !rows(top, R.id.layout_other).isEmpty());
        return top;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static List<String> rows(Activity a, int id) {
        // A section missing from the layout makes g null, and the loop then yields an empty list
        // instead of failing; a child without textview_name would throw.
        ViewGroup g = a.findViewById(id);
        List<String> names = new ArrayList<>();
        for (int i = 0; g != null && i < g.getChildCount(); i++)
            names.add(((TextView) g.getChildAt(i).findViewById(R.id.textview_name)).getText().toString());
        return names;
    }

    private static GoogleMap map(FragmentActivity a) {
        // The fragment in the top container must be the check-in tab at this point; its child
        // manager owns the map fragment.
        Fragment checkin = a.getSupportFragmentManager().findFragmentById(R.id.container_activity_top);
        // A one-element array lets the lambda hand the map out, since a lambda may not assign a
        // local variable.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) checkin.getChildFragmentManager().findFragmentById(R.id.mapview)).getMapAsync(x -> m[0] = x);
        // idle() runs the main looper so the getMapAsync callback has set m[0] before returning;
        // without a callback the result stays null.
        idle();
        return m[0];
    }

    /** Taps the store row with the given name in the given section and opens its store page. */
    private ModalActivity openStore(TopActivity top, int section, String name) {
        ViewGroup g = top.findViewById(section);
        // The name must be listed in that section: otherwise indexOf gives -1, getChildAt(-1)
        // returns null and the click throws a NullPointerException.
        g.getChildAt(rows(top, section).indexOf(name)).findViewById(R.id.rootLayout).performClick();
        // The store page the tap started is a ModalActivity, which the cast relies on.
        return (ModalActivity) follow(top);
    }

    private JSONObject demo() {
        // The demo member's live JSON on the fake server; the app's check-ins, miles, position and
        // favourites land here.
        return server.state().users.get("demo-uuid-0001");
    }

    // Job 20: a fix near two stores puts pins on them, centres the map on the fix and lists the stores.
    @Test
    public void checkinTabShowsNearStoresOnMap() throws Exception {
        // Must precede checkinAtTokyo, which fetches the list that should contain the extra store.
        addNearStore();
        TopActivity top = checkinAtTokyo();
        GoogleMap map = map(top);
        List<String> pins = new ArrayList<>();
        // Marker titles in the order the app added them, matching the check-in section's order
        // below.
        for (MarkerOptions m : map.getMarkers()) pins.add(m.getTitle());
        assertEquals(Arrays.asList("東京駅前店", "丸の内店"), pins);
        // The first pin, 東京駅前店, is also the member's only favourite and gets pin_red; 丸の内店 gets
        // pin_blue.
        assertEquals(R.drawable.pin_red, map.getMarkers().get(0).getIcon().getResourceId());
        assertEquals(R.drawable.pin_blue, map.getMarkers().get(1).getIcon().getResourceId());
        assertFalse(map.getMarkers().get(0).isDraggable());
        // The camera is centred exactly on the simulated fix, not on a store.
        assertEquals(new LatLng(LAT, LNG), map.getCameraPosition().target);
        assertEquals(14f, map.getCameraPosition().zoom, 0);
        assertFalse(map.getUiSettings().isMyLocationButtonEnabled());
        assertTrue(map.getUiSettings().isZoomGesturesEnabled());
        assertFalse(map.getUiSettings().isZoomControlsEnabled());
        assertEquals(View.VISIBLE, top.findViewById(R.id.map_able).getVisibility());
        assertEquals(Arrays.asList("東京駅前店", "丸の内店"), rows(top, R.id.layout_checkin));
        assertEquals(Arrays.asList("東京駅前店"), rows(top, R.id.layout_frequent));
        // The "other" section leaves out the favourite 東京駅前店 yet keeps 丸の内店 although it is also
        // under check-in, placing it after the seed's stores.
        assertEquals(Arrays.asList("新宿店", "大阪店", "丸の内店"), rows(top, R.id.layout_other));
        // The app reported the fix to the server, which stored it on the member as lat.
        assertEquals(LAT, demo().getDouble("lat"), 1e-9);
        // The demo member has no check-ins, so the history shows its empty-state text; it is
        // waited for because it fills separately.
        waitFor(() -> top.findViewById(R.id.textview_checkin_history_zero).getVisibility() == View.VISIBLE);
    }

    // Job 20 without a fix: location services off gives the default position, no pins and no map.
    @Test
    public void checkinTabWithoutFixUsesDefaultPosition() throws Exception {
        TopActivity top = openCheckinTab(Settings.Secure.LOCATION_MODE_OFF);
        waitFor(() -> !rows(top, R.id.layout_other).isEmpty());
        GoogleMap map = map(top);
        assertTrue(map.getMarkers().isEmpty());
        // With location off the camera falls back to a fixed default point, not to LAT/LNG.
        assertEquals(new LatLng(35.681382, 139.766084), map.getCameraPosition().target);
        assertEquals(View.GONE, top.findViewById(R.id.map_able).getVisibility());
        assertEquals(View.VISIBLE, top.findViewById(R.id.map_disable).getVisibility());
        assertTrue(rows(top, R.id.layout_checkin).isEmpty());
        assertEquals(Arrays.asList("東京駅前店"), rows(top, R.id.layout_frequent));
        // Nothing is cached under the "checkin" tag without a fix, unlike after checkinAtTokyo
        // (see cachedStoreListLastsFifteenMinutes).
        assertNull(Yakata.loadCached(context, "checkin", null));
        ModalActivity store = openStore(top, R.id.layout_frequent, "東京駅前店");
        // A store reached without a distance can't be checked in, even the favourite that is
        // really nearby.
        assertFalse(store.findViewById(R.id.button_checkin).isEnabled());
    }

    // The store list answering 5031 (maintenance): closing its dialog shows my page again.
    @Test
    public void storeListMaintenanceLeadsBackToMyPage() throws Exception {
        server.setMaintenance("/yakata/list", true);
        TopActivity top = openCheckinTab(Settings.Secure.LOCATION_MODE_OFF);
        waitFor(() -> top.getSupportFragmentManager().findFragmentByTag("MaintenanceDialogFragment") != null);
        // Maintenance is lifted before the button is pressed, so whatever the app requests next
        // succeeds.
        server.setMaintenance("/yakata/list", false);
        DialogFragment maintenance = (DialogFragment) top.getSupportFragmentManager().findFragmentByTag("MaintenanceDialogFragment");
        ((AlertDialog) maintenance.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button replaces the check-in tab with MypageFragment in the top container.
        assertTrue(top.getSupportFragmentManager().findFragmentById(R.id.container_activity_top) instanceof MypageFragment);

        // Answered after the app was closed: no dialog is tried.
        server.setMaintenance("/yakata/list", true);
        ActivityController<TopActivity> closed = myPage(Settings.Secure.LOCATION_MODE_OFF);
        // Turns true once the server has answered /yakata/list, letting the test wait for a reply
        // no screen will show.
        AtomicBoolean answered = answered("/yakata/list");
        synchronized (server.state()) { // the server answers once the app is closed
            click(closed.get(), R.id.grandmenu_checkin);
            // Destroying inside the lock makes the answer arrive only after destroy, so the app's
            // handler meets a dead activity.
            closed.pause().stop().destroy();
        }
        waitFor(answered::get);
        // No dialog was added to the destroyed activity: the late reply was dropped without a
        // crash.
        assertNull(closed.get().getSupportFragmentManager().findFragmentByTag("MaintenanceDialogFragment"));
    }

    // Job 21: the store page of a near store checks in for miles, toggles the favourite and shares.
    @Test
    public void storePageChecksInTogglesFavouriteAndShares() throws Exception {
        TopActivity top = checkinAtTokyo();
        ModalActivity store = openStore(top, R.id.layout_checkin, "東京駅前店");
        assertEquals("東京駅前店", text(store, R.id.textview_title));
        // The page's WebView loads the store's yakata_url.
        assertEquals("https://www.mall.example/tokyo/", shadowOf((WebView) store.findViewById(R.id.webview)).getLastLoadedUrl());

        ToggleButton checkin = store.findViewById(R.id.button_checkin);
        // Enabled only because the fix is within range of this store.
        assertTrue(checkin.isEnabled());
        checkin.performClick();
        // Other dialogs may come first, so the wait also requires the mile view to be present.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.mile) != null);
        assertEquals("10マイルを獲得しました", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mile)).getText().toString());
        // Disabled after a successful check-in, matching the once-a-day rule.
        assertFalse(checkin.isEnabled());
        // The balance is the seed's 1,500 plus the 10 miles the dialog names.
        assertEquals(1510, demo().getInt("mile"));
        assertEquals("Y001", demo().getJSONArray("checkins").getJSONObject(0).getString("yakata_id"));

        ToggleButton favourite = store.findViewById(R.id.button_add_frequent);
        // Already checked because 東京駅前店 is a favourite in the seed.
        assertTrue(favourite.isChecked());
        favourite.performClick();
        // Unticking removes it from fav_stores on the server; the second tap adds it back, leaving
        // one entry.
        waitFor(() -> demo().optJSONArray("fav_stores").length() == 0);
        favourite.performClick();
        waitFor(() -> demo().optJSONArray("fav_stores").length() == 1);
        // One toast per change, two in all.
        assertEquals(2, ShadowToast.shownToastCount());

        click(store, R.id.button_share);
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("アプリの選択", shadowOf(share).getTitle().toString());
        // Item 3 is the chooser's fourth entry, which here starts a plain ACTION_SEND.
        shadowOf(share).clickOnItem(3);
        Intent sent = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the store name, one space and its URL.
        assertEquals("東京駅前店 https://www.mall.example/tokyo/", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Job 22: the shop-news page's edit button opens the editor; ticks and unticks are posted, then it closes.
    @Test
    public void favouriteStoreEditorPostsChanges() throws Exception {
        signInDemo();
        TopActivity top = launch(TopActivity.class, new Intent(context, TopActivity.class));
        click(top, R.id.grandmenu_shop_news);
        View edit = null;
        // getTouchables covers every view in the window; only a visible edit button counts, and if
        // several are visible the last one found wins.
        for (View v : top.getWindow().getDecorView().getTouchables())
            if (v.getId() == R.id.button_edit_store && v.getVisibility() == View.VISIBLE) edit = v;
        assertNotNull(edit);
        edit.performClick();
        ModalActivity editor = (ModalActivity) follow(top);
        ListView list = editor.findViewById(R.id.listview_store);
        // Three rows are the seed's three stores, which arrive asynchronously.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // getView with a null convertView inflates a fresh row for position 0; the assertion at
        // the end relies on its checkbox click reaching the state register reads.
        CheckBox tokyo = list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox);
        CheckBox shinjuku = list.getAdapter().getView(1, null, list).findViewById(R.id.checkBox);
        assertEquals("東京駅前店", tokyo.getText().toString());
        assertTrue(tokyo.isChecked());
        assertFalse(shinjuku.isChecked());
        // Unticks 東京駅前店 (Y001) and ticks 新宿店 before registering.
        tokyo.performClick();
        shinjuku.performClick();
        click(editor, R.id.button_register);
        waitFor(editor::isFinishing);
        // Only Y002 remains: Y001 removed, Y002 added.
        assertEquals(new JSONArray().put("Y002").toString(), demo().getJSONArray("fav_stores").toString());
    }

    // Who may check in where: in range up to enable_distance, never without a distance, never twice a
    // day; the server refuses a store out of range; the "9999" entry follows the partner link.
    @Test
    public void inRangeRules() throws Exception {
        TopActivity top = checkinAtTokyo();
        ModalActivity store = openStore(top, R.id.layout_checkin, "東京駅前店");
        // Checks in at 東京駅前店 so the same-day rule applies below.
        store.findViewById(R.id.button_checkin).performClick();
        waitFor(() -> demo().optJSONArray("checkins").length() == 1);
        click(top, R.id.btn_current_position);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        // 0.0001° east is about 9 m, still well inside 300 m, so the store leaves the check-in
        // section only because it was already checked in today.
        fix.setLongitude(LNG + 0.0001);
        shadowOf(locationManager()).simulateLocation(fix);
        waitFor(() -> rows(top, R.id.layout_checkin).isEmpty());
        assertTrue(map(top).getMarkers().isEmpty());

        ModalActivity far = openStore(top, R.id.layout_other, "大阪店");
        assertFalse(far.findViewById(R.id.button_checkin).isEnabled());
        Yakata osaka = far.getIntent().getParcelableExtra("KEY_PARCELABLE");
        // Calls the check-in directly, bypassing the disabled button, so the range check falls to
        // the server.
        Yakata.checkin(far, osaka);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("店舗の近くでチェックインしてください。", ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
        // The refused attempt adds nothing; only the check-in from above remains.
        assertEquals(1, demo().getJSONArray("checkins").length());

        // A's x_distance equals its enable_distance, B is one metre over, C has -1 for no distance
        // and "9999" has neither field.
        JSONArray master = new JSONArray()
                .put(new JSONObject().put("yakata_id", "A").put("x_distance", 300).put("enable_distance", 300))
                .put(new JSONObject().put("yakata_id", "B").put("x_distance", 301).put("enable_distance", 300))
                .put(new JSONObject().put("yakata_id", "C").put("x_distance", -1).put("enable_distance", 300))
                .put(new JSONObject().put("yakata_id", "9999"));
        List<Yakata> linked = Yakata.parseAndCache(null, master, new JSONArray(), true, "checkin");
        List<Yakata> unlinked = Yakata.parseAndCache(null, master, new JSONArray(), false, "checkin");
        // The bound is inclusive: 300 of 300 is in range, 301 is not, -1 never is, and "9999" is
        // in range when the fourth argument is true.
        assertEquals(Arrays.asList(true, false, false, true), Arrays.asList(linked.get(0).inRange, linked.get(1).inRange, linked.get(2).inRange, linked.get(3).inRange));
        assertFalse(unlinked.get(3).inRange);
    }

    // The store list the check-in tab stored is read back for 15 minutes, then no more.
    @Test
    public void cachedStoreListLastsFifteenMinutes() throws Exception {
        checkinAtTokyo();
        assertEquals(3, Yakata.loadCached(context, "checkin", null).size());
        // The cache time sits in default SharedPreferences under SP_CACHE_YAKATA_TIME_ plus the
        // tag; commit() writes synchronously, so the next read sees the backdated time.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("SP_CACHE_YAKATA_TIME_checkin", System.currentTimeMillis() - 14 * 60000).commit();
        // 14 minutes old is under the 15-minute limit, so the list is still returned.
        List<Yakata> cached = Yakata.loadCached(context, "checkin", null);
        assertEquals("東京駅前店", cached.get(0).yakataName);
        // The favourite flag survives the round trip through the cache.
        assertTrue(cached.get(0).frequentUse);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("SP_CACHE_YAKATA_TIME_checkin", System.currentTimeMillis() - 16 * 60000).commit();
        // At 16 minutes the limit is passed and loadCached returns null, not an empty list.
        assertNull(Yakata.loadCached(context, "checkin", null));
    }

    // The history section: closed at first, kept open across tab changes; five rows and "more" past five.
    @Test
    public void checkinHistorySectionOpensAndStays() throws Exception {
        // Six check-ins, one more than the section shows, so the "more" button must appear.
        for (int i = 1; i <= 6; i++)
            demo().getJSONArray("checkins").put(new JSONObject().put("yakata_id", "Y002").put("mile", 10).put("time", "2024-05-0" + i + " 10:00:00"));
        TopActivity top = checkinAtTokyo();
        View section = top.findViewById(R.id.root_layout_checkin_history);
        // The section starts collapsed although its rows are being filled.
        assertEquals(View.GONE, section.getVisibility());
        waitFor(() -> ((ViewGroup) top.findViewById(R.id.layout_checkin_history_list)).getChildCount() == 5);
        assertEquals(View.VISIBLE, top.findViewById(R.id.button_checkin_history_more).getVisibility());
        assertEquals(View.GONE, top.findViewById(R.id.textview_checkin_history_zero).getVisibility());
        // The section title is a CheckBox; ticking it expands the section.
        click(top, R.id.title_checkin_history);
        assertEquals(View.VISIBLE, section.getVisibility());

        // Switching to my page and back rebuilds the check-in tab; the checked title and open
        // section survive that.
        click(top, R.id.grandmenu_mypage);
        click(top, R.id.grandmenu_checkin);
        assertTrue(((CheckBox) top.findViewById(R.id.title_checkin_history)).isChecked());
        assertEquals(View.VISIBLE, top.findViewById(R.id.root_layout_checkin_history).getVisibility());
        click(top, R.id.title_checkin_history);
        assertEquals(View.GONE, top.findViewById(R.id.root_layout_checkin_history).getVisibility());

        // The rebuilt tab reloads its history, so the button is waited for again.
        waitFor(() -> top.findViewById(R.id.button_checkin_history_more).getVisibility() == View.VISIBLE);
        click(top, R.id.button_checkin_history_more);
        Intent more = shadowOf(top).getNextStartedActivity();
        // Mode 12 with history mode 4 is the check-in history, the same pair
        // eachHistoryModeReadsItsEndpoint checks against 大阪店.
        assertEquals(12, more.getIntExtra("KEY_MODE", 0));
        assertEquals(4, more.getIntExtra("KEY_HISTORY_MODE", 0));
    }
}
