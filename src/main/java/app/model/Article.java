package app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.Category;
import app.util.LogUtil;
import app.util.RequestManager;

/**
 * One timeline article (news, blog, Instagram post, coordinate) from a user_timeline array. The
 * articles the user opened and the ones marked favorite are also kept on the device, each list as
 * a JSON array in SharedPreferences (SP_ARTICLE_HISTORY, SP_ARTICLE_FAVORITE), newest first.
 */
public class Article implements Parcelable {
    public final static Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Article createFromParcel(Parcel parcel) {
            return new Article(parcel);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    public int id;
    public String title;
    public String url;
    public String imageUrl;
    /**
     * Posting time in milliseconds, read with parseIsoDateTimeJst like the other models.
     */
    public long date;
    /**
     * Null when category_type names no Category.
     */
    public Category category;
    public boolean favorite;

    private Article(JSONObject jsonObject) {
        id = jsonObject.optInt("article_id");
        title = jsonObject.optString("title");
        url = jsonObject.optString("url");
        imageUrl = jsonObject.optString("image_url");
        date = AppUtils.parseIsoDateTimeJst(jsonObject.optString("posting_start_datetime"));
        category = Category.fromValue(jsonObject.optInt("category_type"));
        favorite = jsonObject.optInt("favorite_flag") == 1;
    }

    /**
     * Must mirror writeToParcel. A null category travels as -1.
     */
    private Article(Parcel in) {
        id = in.readInt();
        title = in.readString();
        url = in.readString();
        imageUrl = in.readString();
        date = in.readLong();
        category = Category.fromValue(in.readInt());
        favorite = in.readInt() == 1;
    }

    /**
     * One Article per element, in array order.
     */
    public static ArrayList<Article> fromJsonArray(JSONArray jsonArray) {
        ArrayList<Article> articles = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            articles.add(new Article(jsonArray.optJSONObject(i)));
        }
        return articles;
    }

    /**
     * The articles of exactly this category, in their order. The given list is not changed.
     */
    public static ArrayList<Article> filterByCategory(ArrayList<Article> articles, Category category) {
        ArrayList<Article> result = new ArrayList<>();
        for (Article article : articles) {
            if (article.category == category) {
                result.add(article);
            }
        }
        return result;
    }

    /**
     * The same keys fromJsonArray reads, so a stored list parses back the same way.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("article_id", id);
        jsonObject.put("title", title);
        jsonObject.put("url", url);
        jsonObject.put("image_url", imageUrl);
        jsonObject.put("posting_start_datetime", AppUtils.formatIsoDateTimeJst(date));
        jsonObject.put("category_type", category != null ? category.getValue() : -1);
        jsonObject.put("favorite_flag", favorite ? 1 : 0);
        return jsonObject;
    }

    /**
     * Moves the article to the front of the stored list, removing an earlier entry with the same
     * id and category. When add is false the article is only removed.
     */
    private static void storeInList(Context context, String key, Article article, boolean add) {
        try {
            JSONArray stored = new JSONArray(AppUtils.getStringPref(context, key, "[]"));
            JSONArray updated = new JSONArray();
            if (add) {
                updated.put(article.toJson());
            }
            for (Article old : fromJsonArray(stored)) {
                if (!(old.id == article.id && old.category == article.category)) {
                    updated.put(old.toJson());
                }
            }
            AppUtils.saveString(context, key, updated.toString());
        } catch (JSONException e) {
            // stored data is corrupted
            e.printStackTrace();
        }
    }

    /**
     * Records that the article was opened; a repeat visit moves it to the front.
     */
    public static void addToHistory(Context context, Article article) {
        storeInList(context, "SP_ARTICLE_HISTORY", article, true);
    }

    /**
     * Stores this article's favorite flag on the device: adds it to the favorites when set,
     * removes it when cleared. The server is told separately by syncFavorite.
     */
    public void saveFavorite(Context context) {
        storeInList(context, "SP_ARTICLE_FAVORITE", this, favorite);
    }

    /**
     * Sends article.favorite as it stands to article/update_favorite, so the caller sets the new
     * state first. Like Yakata.updateFavorite, 2000 and 5031 are silent.
     */
    public static void syncFavorite(final Context context, final Article article) {
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));
        final JSONObject json = new JSONObject();
        try {
            JSONObject child = new JSONObject();
            child.put("article_id", article.id);
            child.put("category_type", article.category != null ? article.category.getValue() : -1);
            child.put("favorite_flag", article.favorite ? 1 : 0);
            json.put("user_timeline", child);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST,
                "https://api.example/" + "article/update_favorite",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=" + "https://api.example/" + "article/update_favorite");
                        LogUtil.logDebug("response", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int statusCode = jsonObject.getJSONObject("return_info").getInt("status_code");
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
                        LogUtil.logDebug("volleyError", "URL=" + "https://api.example/" + "article/update_favorite");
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(imageUrl);
        dest.writeLong(date);
        dest.writeInt(category != null ? category.getValue() : -1);
        dest.writeInt(favorite ? 1 : 0);
    }
}
