/*
 * Builds form summaries from JSON objects, one per array element through parseList, and carries
 * them between Android components as Parcelables. The id, title and start time are the only state,
 * and writeToParcel and the Parcel constructor must handle them in the same order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;

public class FormSummary implements Parcelable {
    /**
     * Lets Android rebuild a FormSummary, or an empty array of them, from a Parcel that
     * writeToParcel wrote.
     */
    public final static Creator CREATOR = new Creator() {
        @Override
        public FormSummary createFromParcel(Parcel parcel) {
            return new FormSummary(parcel);
        }

        @Override
        public FormSummary [] newArray(int size) {
            return new FormSummary [size];
        }
    };

    public int formId;
    public String formTitle;
    public long startDatetime;

    public FormSummary() {
    }

    public FormSummary(JSONObject jsonObject) {
        // optInt gives 0 when form_id is missing or not a number, so this constructor does not
        // throw on absent keys.
        formId = jsonObject.optInt("form_id");
        formTitle = jsonObject.optString("form_title");
        startDatetime = AppUtils.parseIsoDateTimeJst(jsonObject.optString("start_datetime"));
    }

    public static ArrayList<FormSummary> parseList(JSONArray jsonArray) {
        ArrayList<FormSummary> formSummaries = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            FormSummary formSummary = new FormSummary(jsonObject);
            formSummaries.add(formSummary);
        }

        return formSummaries;
    }

    /**
     * Reads int, String and long in exactly the order writeToParcel writes them; changing one side
     * without the other misreads every later field.
     */
    private FormSummary(Parcel in) {
        formId = in.readInt();
        formTitle = in.readString();
        startDatetime = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(formId);
        dest.writeString(formTitle);
        dest.writeLong(startDatetime);
    }
}
