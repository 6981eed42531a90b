/*
 * Models a location entry from the server and decides three things for each entry: whether a
 * check-in is offered (inRange), whether the user marked it as frequently used (frequentUse), and
 * whether it is selected in the blog or Instagram filter (inFilter). parseAndCache builds the list
 * and stores the raw master and frequent arrays, with a timestamp, in default SharedPreferences
 * under client-specific keys. loadCached rebuilds the list from those strings while they are
 * fresh, and loadFilteredList adds filter marking to a freshly parsed list. checkin and
 * updateFavorite post one entry to the server through the shared Volley queue and report the
 * outcome with dialogs.
 */
package app.model;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.ne.brinonex.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.Category;
import app.util.LogUtil;
import app.util.RequestManager;

public class Yakata implements Parcelable {
    /**
     * Lets Android rebuild a Yakata, or an empty array of them, from a Parcel that writeToParcel
     * wrote.
     */
    public final static Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Yakata createFromParcel(Parcel parcel) {
            return new Yakata(parcel);
        }

        @Override
        public Yakata[] newArray(int size) {
            return new Yakata[size];
        }
    };

    public final String yakataId;
    public final String yakataName;
    public final double latitude;
    public final double longitude;
    public final String yakataUrl;
    /**
     * xDistance and enableDistance both come from the server; parseAndCache compares them to set
     * inRange, and a negative value in either one disables that check.
     */
    private final double xDistance;
    private final double enableDistance;
    /**
     * Epoch milliseconds of the last check-in, compared with local midnight by isCheckedInToday.
     */
    private final long checkinTime;
    public boolean frequentUse;
    public boolean inRange;
    /**
     * Set only by the filter passes for client "filter". It is not written to the Parcel, so it
     * comes back false after a Parcel round trip.
     */
    public boolean inFilter;

    /**
     * optDouble returns NaN for a missing or non-numeric distance. NaN fails the >= 0 tests in
     * parseAndCache, so such an entry is never put in range by distance.
     */
    private Yakata(JSONObject jsonObject) {
        yakataId = jsonObject.optString("yakata_id");
        yakataName = jsonObject.optString("yakata_name");
        latitude = jsonObject.optDouble("latitude");
        longitude = jsonObject.optDouble("longitude");
        yakataUrl = jsonObject.optString("yakata_url");
        xDistance = jsonObject.optDouble("x_distance");
        enableDistance = jsonObject.optDouble("enable_distance");
        checkinTime = AppUtils.parseIsoDateTimeJst(jsonObject.optString("x_checkin_datetime"));

        inRange = false;
        frequentUse = false;
    }

    /**
     * Returns null when the cache for this client is stale, was never written, or has master or
     * frequent arrays that cannot be parsed. Example: with no stored timestamp, time is 0, so
     * delta equals the current epoch time, which is far above the limit, and null is returned.
     */
    public static ArrayList<Yakata> loadCached(Context context, String client, Category selectedCategory) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long time = preferences.getLong("SP_CACHE_YAKATA_TIME_" + client, 0);
        long delta = System.currentTimeMillis() - time;
        ArrayList<Yakata> tempYakatas = null;
        // cache is valid for 15 minutes
        if (delta < 900000L) {
            // Missing keys default to empty JSON arrays, which parse to an empty list instead of
            // failing.
            String masterString = preferences.getString("SP_CACHE_YAKATA_MASTER_" + client, "[]");
            String frequentString = preferences.getString("SP_CACHE_YAKATA_FREQUENT_" + client, "[]");
            // The filter arrays use keys shared by all clients, unlike the master and frequent
            // keys.
            String blogFilterString = preferences.getString("SP_CACHE_BLOG_FILTER", "[]");
            String instaFilterString = preferences.getString("SP_CACHE_INSTA_FILTER", "[]");
            try {
                JSONArray yakataArray  = new JSONArray(masterString);
                JSONArray frequentArray = new JSONArray(frequentString);
                JSONArray blogFilter = new JSONArray(blogFilterString);
                JSONArray instaFilter = new JSONArray(instaFilterString);

                // A null context rebuilds the list without saving it again, so reading the cache
                // never refreshes its timestamp. Passing false for isStartTaskBar keeps the id
                // "9999" entry out of range.
                tempYakatas = parseAndCache(null, yakataArray, frequentArray, false, client);
                if ("filter".equals(client)) {
                    if (Category.CATEGORY_BLOG.equals(selectedCategory)) {
                        // For each filter element, marks the first entry with a matching id; the
                        // id "9999" entry is never marked. A filter element without yakata_id
                        // throws JSONException, which ends the marking early, but the list built
                        // so far is still returned.
                        for(int j = 0; j < blogFilter.length(); j++) {
                            String yakataId = blogFilter.getJSONObject(j).getString("yakata_id");
                            for (Yakata yakata : tempYakatas) {
                                if (yakata.yakataId.equals(yakataId) && !yakata.yakataId.equals("9999")) {
                                    yakata.inFilter = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (Category.CATEGORY_INSTAGRAM.equals(selectedCategory)) {
                        for(int j = 0; j < instaFilter.length(); j++) {
                            String yakataId = instaFilter.getJSONObject(j).getString("yakata_id");
                            for (Yakata yakata : tempYakatas) {
                                if (yakata.yakataId.equals(yakataId) && !yakata.yakataId.equals("9999")) {
                                    yakata.inFilter = true;
                                    break;
                                }
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                // cached data is corrupted
                e.printStackTrace();
            }
        }
        return tempYakatas;
    }

    /**
     * For each element, the id "9999" entry is in range only when isStartTaskBar is true and it
     * has no check-in today. Any other entry is in range when both distances are non-negative,
     * xDistance is at most enableDistance, and it has no check-in today. Example: xDistance 120,
     * enableDistance 200 and a last check-in yesterday give inRange true, while xDistance 250
     * gives false. isStartTaskBar is unboxed only for the "9999" entry, so it must not be null
     * when that entry is present.
     */
    public static ArrayList<Yakata> parseAndCache(Context context, JSONArray yakataArray, JSONArray frequentArray, Boolean isStartTaskBar, String client) {
        ArrayList<Yakata> yakatas = new ArrayList<>();
        for (int i = 0; i < yakataArray.length(); i++) {
            JSONObject jsonObject = yakataArray.optJSONObject(i);
            final Yakata yakata = new Yakata(jsonObject);
            if (yakata.yakataId.equals("9999")) {
                yakata.inRange = isStartTaskBar && !yakata.isCheckedInToday();
            } else if (yakata.xDistance >= 0 && yakata.enableDistance >= 0) {
                if (yakata.xDistance <= yakata.enableDistance) {
                    yakata.inRange = !yakata.isCheckedInToday();
                }
            }
            // frequentUse becomes true when any frequent element has the same yakata_id, and the
            // scan stops at the first match.
            for (int j = 0; j < frequentArray.length(); j++) {
                JSONObject o = frequentArray.optJSONObject(j);
                if (o.optString("yakata_id").equals(yakata.yakataId)) {
                    yakata.frequentUse = true;
                    break;
                }
            }
            yakatas.add(yakata);
        }

        // The raw arrays and the current time are stored only when a context is given; apply
        // writes them asynchronously.
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("SP_CACHE_YAKATA_MASTER_" + client, yakataArray.toString());
            editor.putString("SP_CACHE_YAKATA_FREQUENT_" + client, frequentArray.toString());
            editor.putLong("SP_CACHE_YAKATA_TIME_" + client, System.currentTimeMillis());
            editor.apply();
        }

        return yakatas;
    }

    /**
     * Parses and caches like parseAndCache. For client "filter" it then marks the entries listed
     * in the stored filter for the selected category, the same way loadCached does. The context is
     * used both to save the cache and to read the stored filter arrays.
     */
    public static ArrayList<Yakata> loadFilteredList(Context context, JSONArray yakataArray, JSONArray frequentArray, Boolean isStartTaskBar, String client, Category selectedCategory) {
        ArrayList<Yakata> tempYakatas = parseAndCache(context, yakataArray, frequentArray, isStartTaskBar, client);

        if ("filter".equals(client)) {
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                String blogFilterString = preferences.getString("SP_CACHE_BLOG_FILTER", "[]");
                String instaFilterString = preferences.getString("SP_CACHE_INSTA_FILTER", "[]");
                JSONArray blogFilter = new JSONArray(blogFilterString);
                JSONArray instaFilter = new JSONArray(instaFilterString);

                // Only the filter of the selected category is applied; any other category leaves
                // every inFilter false.
                if (Category.CATEGORY_BLOG.equals(selectedCategory)) {
                    for(int j = 0; j < blogFilter.length(); j++) {
                        String yakataId = blogFilter.getJSONObject(j).getString("yakata_id");
                        for (Yakata yakata : tempYakatas) {
                            if (yakata.yakataId.equals(yakataId) && !yakata.yakataId.equals("9999")) {
                                yakata.inFilter = true;
                                break;
                            }
                        }
                    }
                }
                if (Category.CATEGORY_INSTAGRAM.equals(selectedCategory)) {
                    for(int j = 0; j < instaFilter.length(); j++) {
                        String yakataId = instaFilter.getJSONObject(j).getString("yakata_id");
                        for (Yakata yakata : tempYakatas) {
                            if (yakata.yakataId.equals(yakataId) && !yakata.yakataId.equals("9999")) {
                                yakata.inFilter = true;
                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // cached data is corrupted
                e.printStackTrace();
            }
        }

        return tempYakatas;
    }


    /**
     * Parses like parseAndCache but without the distance checks and without caching, so only the
     * "9999" entry can become in range and every other entry keeps inRange false. The context
     * parameter is not read.
     */
    public static ArrayList<Yakata> parseList(Context context, JSONArray yakataArray, JSONArray frequentArray, Boolean isStartTaskBar, String client) {
        ArrayList<Yakata> yakatas = new ArrayList<>();
        for (int i = 0; i < yakataArray.length(); i++) {
            JSONObject jsonObject = yakataArray.optJSONObject(i);
            final Yakata yakata = new Yakata(jsonObject);
            if (yakata.yakataId.equals("9999")) {
                yakata.inRange = isStartTaskBar && !yakata.isCheckedInToday();
            }
            for (int j = 0; j < frequentArray.length(); j++) {
                JSONObject o = frequentArray.optJSONObject(j);
                if (o.optString("yakata_id").equals(yakata.yakataId)) {
                    yakata.frequentUse = true;
                    break;
                }
            }
            yakatas.add(yakata);
        }

        return yakatas;
    }

    /**
     * Builds local midnight of the current day in the default time zone and requires the check-in
     * to be strictly after it. Example: a check-in at 09:30 today counts, while one at 23:59
     * yesterday does not, and neither does one at exactly midnight.
     */
    public boolean isCheckedInToday() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long todayMillis = today.getTime().getTime();

        return checkinTime > todayMillis;
    }

    /**
     * Reads in the same order writeToParcel writes; the two booleans travel as ints, 1 for true
     * and 0 for false.
     */
    private Yakata(Parcel in) {
        yakataId = in.readString();
        yakataName = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        yakataUrl = in.readString();
        xDistance = in.readDouble();
        enableDistance = in.readDouble();
        checkinTime = in.readLong();
        frequentUse = in.readInt() == 1;
        inRange = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(yakataId);
        dest.writeString(yakataName);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(yakataUrl);
        dest.writeDouble(xDistance);
        dest.writeDouble(enableDistance);
        dest.writeLong(checkinTime);
        dest.writeInt(frequentUse ? 1 : 0);
        dest.writeInt(inRange ? 1 : 0);

    }

    /**
     * Posts the entry's id as a form parameter named data that holds the JSON text, with the
     * device uuid and access token as headers. Status 2000 shows the earned-mile dialog, 5031
     * shows nothing, and any other code shows the server's display_error title and message.
     */
    public static void checkin(final Context context, final Yakata yakata) {
        // The header values are read once, when the request is built, not when Volley sends it.
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));
        final JSONObject json = new JSONObject();
        try {
            JSONObject child = new JSONObject();
            child.put("yakata_id", yakata.yakataId);
            json.put("user_checkin_history", child);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST,
                "https://api.mall.example/" + "checkin/add",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=" + "https://api.mall.example/" + "checkin/add");
                        LogUtil.logDebug("response", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int statusCode = jsonObject.getJSONObject("return_info").getInt("status_code");
                            if (statusCode == 2000) {
                                int getMile = jsonObject.getJSONObject("user_checkin_history").optInt("get_mile");
                                final Dialog dialog = new Dialog(context, R.style.NoTitleDialogTheme);
                                dialog.setContentView(R.layout.dialog_get_mile);
                                // %,d adds grouping separators, so 12345 miles appears as 12,345
                                // in the default locale, followed by the fixed message text.
                                String html = String.format("%,d", getMile) + "マイルを獲得しました";
                                ((TextView)dialog.findViewById(R.id.mile)).setText(html);
                                ((Button)dialog.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            } else if (statusCode != 5031) {
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                String display_error_title = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String display_error_msg = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, display_error_title, display_error_msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        } catch (WindowManager.BadTokenException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("volleyError", "URL=" + "https://api.mall.example/" + "checkin/add");
                        AppUtils.showNetworkError(context);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerParam = new HashMap<>();
                headerParam.putAll(super.getHeaders());
                headerParam.putAll(headers);
                return headerParam;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> nameValuePairs = new HashMap<>();
                nameValuePairs.put("data", json.toString());
                return nameValuePairs;
            }
        });
    }

    /**
     * Sends the entry's current frequentUse as flag 1 or 0, so the caller must set frequentUse to
     * the wanted state before calling. The article-list times are reset before the request is
     * sent, whether or not the request later succeeds.
     */
    public static void updateFavorite(final Context context, final Yakata yakata) {
        //set 0 to refresh the article lists
        AppUtils.saveLong(context, "SP_LAST_TIME_ARTICLE_LIST" + Category.CATEGORY_SHOP_NEWS.getValue(), 0);
        AppUtils.saveLong(context, "SP_LAST_TIME_ARTICLE_LIST" + Category.CATEGORY_INSTAGRAM.getValue(), 0);
        AppUtils.saveLong(context, "SP_LAST_TIME_ARTICLE_LIST" + Category.CATEGORY_BLOG.getValue(), 0);
        AppUtils.saveLong(context, "SP_LAST_TIME_ARTICLE_LIST" + Category.CATEGORY_LUMINE_NEWS.getValue(), 0);

        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));
        final JSONObject json = new JSONObject();
        try {
            JSONObject child = new JSONObject();
            child.put("yakata_id", yakata.yakataId);
            child.put("frequent_use_yakata_flag", yakata.frequentUse ? 1 : 0);
            json.put("user_frequent_use_yakata", child);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST,
                "https://api.mall.example/" + "yakata/update_favorite",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=" + "https://api.mall.example/" + "yakata/update_favorite");
                        LogUtil.logDebug("response", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int statusCode = jsonObject.getJSONObject("return_info").getInt("status_code");
                            // Statuses 2000 and 5031 finish silently; any other code shows the
                            // server's error title and message.
                            if (!(statusCode == 2000 || statusCode == 5031)) {
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                String display_error_title = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String display_error_msg = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, display_error_title, display_error_msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("volleyError", "URL=" + "https://api.mall.example/" + "yakata/update_favorite");
                        AppUtils.showNetworkError(context);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerParam = new HashMap<>();
                headerParam.putAll(super.getHeaders());
                headerParam.putAll(headers);
                return headerParam;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> nameValuePairs = new HashMap<>();
                nameValuePairs.put("data", json.toString());
                return nameValuePairs;
            }
        });
    }
}
