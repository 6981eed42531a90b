/*
 * Represents a notice shown to the user and keeps a local copy of notices in the SQLite table
 * article_notice, looked up by the server's notice_id. Server JSON flows in through saveAll, which
 * can first empty the table and then upserts each notice via save inside one transaction. loadAll
 * reads the table back in id order, update rewrites a stored row with this object's read flag, and
 * markAsRead reports a read notice to the server through Volley. The object also travels between
 * components through Parcel, local row id included.
 */
package app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.DatabaseHelper;
import app.util.LogUtil;
import app.util.RequestManager;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class Notice implements Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them, including the private row id.
     */
    private Notice(Parcel aIn) {
        this.id = aIn.readInt();
        this.noticeId = aIn.readInt();
        this.date = aIn.readLong();
        this.title = aIn.readString();
        this.content = aIn.readString();
        this.imageUrl = aIn.readString();
        this.readFlag = aIn.readInt();
    }

    /**
     * Local table row id. It is Integer.MIN_VALUE after JSON parsing, until save or update finds
     * an existing row for this notice_id.
     */
    private int id;
    public int noticeId;
    public long date;
    public String title;
    public String content;
    public String imageUrl;
    public int readFlag;

    /**
     * Empty instance, filled field by field from a cursor in loadAll.
     */
    public Notice() {
    }

    /**
     * Builds an unsaved notice from server JSON; missing keys become 0 or empty strings through
     * the opt getters.
     */
    public Notice(JSONObject aObj) {
        this.id = Integer.MIN_VALUE;
        this.noticeId = aObj.optInt("notice_id");
        this.date = AppUtils.parseIsoDateTimeJst(aObj.optString("posting_start_datetime"));
        this.title = aObj.optString("title_content");
        this.content = aObj.optString("detail_content");
        this.imageUrl = aObj.optString("image_url");
        this.readFlag = aObj.optInt("read_flag");
    }

    /**
     * Deletes every row inside a transaction, then runs VACUUM after the transaction ends, because
     * SQLite rejects VACUUM inside a transaction.
     */
    private static void clearAll(Context aContext) {
        String sql = "delete from article_notice";

        SQLiteDatabase db = DatabaseHelper.getInstance(aContext).getDatabase();

        db.beginTransaction();
        db.execSQL(sql);
        db.setTransactionSuccessful();
        db.endTransaction();

        db.execSQL("vacuum");
    }

    /**
     * Returns every stored notice, ordered by the local id column ascending; an empty table gives
     * an empty list. Columns are looked up by name, so each of the seven names read here must
     * exist in the table.
     */
    public static ArrayList<Notice> loadAll(Context aContext) {
        ArrayList<Notice> result = new ArrayList<Notice>();

        String sql = "select * from article_notice order by id asc";

        SQLiteDatabase db = DatabaseHelper.getInstance(aContext).getDatabase();

        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            final Notice item = new Notice();
            item.id = c.getInt(c.getColumnIndex("id"));
            item.noticeId = c.getInt(c.getColumnIndex("notice_id"));
            item.date = c.getLong(c.getColumnIndex("date"));
            item.title = c.getString(c.getColumnIndex("title"));
            item.content = c.getString(c.getColumnIndex("content"));
            item.imageUrl = c.getString(c.getColumnIndex("image_url"));
            item.readFlag = c.getInt(c.getColumnIndex("read_flag"));
            result.add(item);
        }
        c.close();

        return result;
    }

    /**
     * Clearing happens first and commits on its own, before the outer transaction opens; the
     * VACUUM in clearAll could not run inside that transaction.
     */
    public static void saveAll(Context aContext, JSONArray aNotices, boolean aClearFirst) {

        if (aClearFirst) {
            Notice.clearAll(aContext);
        }

        SQLiteDatabase db = DatabaseHelper.getInstance(aContext).getDatabase();

        db.beginTransaction();

        // Each save uses the same database handle, so all inserts and replaces join this
        // transaction. If any notice throws, setTransactionSuccessful is skipped and
        // endTransaction rolls back the whole batch, while a clear done above stays committed.
        try {
            for (int i = 0; i < aNotices.length(); ++i) {
                JSONObject obj = aNotices.optJSONObject(i);

                Notice notice = new Notice(obj);
                notice.save(aContext);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sends the notice_id to the server as a form field named data holding
     * {"user_notice":{"notice_id":N}}, with device and token headers read when the call is made.
     * It does not change readFlag or the local table; the outcome only surfaces as dialogs.
     */
    public static void markAsRead(final Context context, Notice aNotice) {
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        final JSONObject json = new JSONObject();
        try {
            JSONObject userNotice = new JSONObject();
            userNotice.put("notice_id", aNotice.noticeId);
            json.put("user_notice", userNotice);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://api.shop.example/notice/update_read_status";
        RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String aResponse) {
                        LogUtil.logDebug("volleySuccess", "URL=https://api.shop.example/notice/update_read_status");
                        LogUtil.logDebug("response", aResponse);
                        try {
                            JSONObject response = new JSONObject(aResponse);
                            int statusCode = response.getJSONObject("return_info").getInt("status_code");
                            // Status codes 2000 and 5031 are treated as success. Any other code
                            // shows the server-supplied display_error title and message. A
                            // response without that structure lands in the catch and shows the
                            // generic network error.
                            if (statusCode != 2000 && statusCode != 5031) {
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                String title = response.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String message = response.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, title, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("volleyError", "URL=https://api.shop.example/notice/update_read_status");
                AppUtils.showNetworkError(context);
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.putAll(super.getHeaders());

                for (Map.Entry<String, String> header:headers.entrySet()) {
                    headerMap.put(header.getKey(), header.getValue());
                }

                return headerMap;
            }

            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<String,String>();
                params.put("data", json.toString());

                return params;
            }
        });
    }

    /**
     * Upserts by notice_id. If a row with this notice_id exists, its id is reused and replace
     * overwrites that row with this object's values; otherwise the row is inserted with no id
     * value. Example: a second save of notice_id 42 finds the first row, reuses its id and
     * replaces it rather than inserting again.
     */
    public void save(Context aContext) {
        SQLiteDatabase db = DatabaseHelper.getInstance(aContext).getDatabase();
        String sql = "select * from article_notice where notice_id == " + noticeId;
        Cursor c = db.rawQuery(sql, null);

        boolean recordExists = false;

        if (c.moveToFirst()) {
            id = c.getInt(c.getColumnIndex("id"));
            recordExists = true;
        }
        c.close();

        ContentValues values = new ContentValues();
        if (recordExists) {
            values.put("id", id);
        }
        values.put("notice_id", noticeId);
        values.put("date", date);
        values.put("title", title);
        values.put("content", content);
        values.put("image_url", imageUrl);
        values.put("read_flag", readFlag);

        if (!recordExists) {
            db.insert("article_notice", null, values);
        }
        else {
            db.replace("article_notice", null, values);
        }
    }

    /**
     * Refreshes id, date, title, content and image from the stored row but keeps this object's
     * readFlag, then writes the row back, so in effect only read_flag changes. When no row with
     * this notice_id exists, nothing is written. Example: set readFlag to 1, then call update to
     * persist the read state.
     */
    public void update(Context aContext) {
        SQLiteDatabase db = DatabaseHelper.getInstance(aContext).getDatabase();
        String sql = "select * from article_notice where notice_id == " + noticeId;
        Cursor c = db.rawQuery(sql, null);

        boolean recordExists = false;

        if (c.moveToFirst()) {
            this.id = c.getInt(c.getColumnIndex("id"));
            this.noticeId = c.getInt(c.getColumnIndex("notice_id"));
            this.date = c.getLong(c.getColumnIndex("date"));
            this.title = c.getString(c.getColumnIndex("title"));
            this.content = c.getString(c.getColumnIndex("content"));
            this.imageUrl = c.getString(c.getColumnIndex("image_url"));
            recordExists = true;
        }
        c.close();

        ContentValues values = new ContentValues();
        if (recordExists) {
            values.put("id", this.id);
            values.put("notice_id", this.noticeId);
            values.put("date", this.date);
            values.put("title", this.title);
            values.put("content", this.content);
            values.put("image_url", this.imageUrl);
            values.put("read_flag", this.readFlag);

            db.replace("article_notice", null, values);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        out.writeInt(this.noticeId);
        out.writeLong(this.date);
        out.writeString(this.title);
        out.writeString(this.content);
        out.writeString(this.imageUrl);
        out.writeInt(this.readFlag);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Notice createFromParcel(Parcel parcel) {
            return new Notice(parcel);
        }

        @Override
        public Notice[] newArray(int size) {
            return new Notice[size];
        }
    };
}
