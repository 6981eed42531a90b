/*
 * Holds one coupon or ticket entry for display, built from a server JSON object in one of two
 * shapes chosen by an integer type. It is carried between components through Parcel or Java
 * serialization. fromJsonArray maps each array element through the JSON constructor, and
 * sortByActiveDue orders a list by the parsed expiry time. The copy constructor clones the ticket
 * fields of an existing entry. The private Parcel constructor and writeToParcel must read and
 * write the same fields in the same order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.ne.brinonex.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;

public class Coupon implements Parcelable, Serializable {
    /**
     * Reads the twelve values in exactly the order writeToParcel writes them. Fields outside that
     * list, such as activeDue, activeDueMillis, badge and selected, come back at their declared
     * initial values.
     */
    private Coupon(Parcel aIn) {
        this.name = aIn.readString();
        this.amountText = aIn.readString();
        this.validText = aIn.readString();
        this.label = aIn.readString();
        this.code = aIn.readString();
        this.balance = aIn.readInt();
        this.ticketId = aIn.readInt();
        this.sequence = aIn.readInt();
        this.dividedSequence = aIn.readInt();
        this.status = aIn.readInt();
        this.type = aIn.readInt();
        this.selectable = aIn.readInt();
    }

    public String name;
    public int badge;
    public String amountText;
    public String validText;
    public int balance;
    public int ticketId;
    public String code;
    public String activeDue;
    public long activeDueMillis;
    public String label;
    public int type;
    public int selectable;

    public int sequence;
    public int dividedSequence;

    public int status;
    public int rank;
    /**
     * Android color resource id, not a color value; it defaults to the white resource.
     */
    public int textColor = R.color.white;
    public boolean selected;
    public boolean unusedFlag;

    /**
     * Builds one Coupon per array element, in array order, passing aType through unchanged so
     * every element uses the same JSON shape; an empty array gives an empty list.
     */
    public static ArrayList<Coupon> fromJsonArray(JSONArray aIn, int aType) {
        ArrayList<Coupon> result = new ArrayList<Coupon>();

        for(int i = 0; i < aIn.length(); i++) {
            JSONObject json = aIn.optJSONObject(i);
            Coupon coupon = new Coupon(json, aType);
            result.add(coupon);
        }


        return result;
    }

    /**
     * aType 1 reads the coupon shape, storing type 1 and taking selectability from the server.
     * aType 2 reads the ticket shape, storing type 0, and is always selectable. Any other value
     * leaves every field at its initial value.
     */
    public Coupon(JSONObject aIn, int aType) {
        switch (aType) {
            case 1:
                this.type = 1;
                this.code = aIn.optString("coupon_cd");
                this.name = aIn.optString("coupon_name");
                // Formats with grouping separators, e.g. needed_yen 1500 becomes "1,500円" under a
                // locale that groups with commas.
                this.amountText = String.format("%,d", aIn.optInt("needed_yen")) + "円";
                this.activeDueMillis = AppUtils.parseDateTime(aIn.optString("coupon_active_due"));
                // This branch leaves activeDue unset. The expiry string is parsed twice, once for
                // activeDueMillis used by sorting and once for the displayed date.
                this.validText = "有効期限 : " + AppUtils.formatDate(AppUtils.parseDateTime(aIn.optString("coupon_active_due")), "yyyy/MM/dd");
                this.selectable = aIn.optInt("select_available_flag");
                break;
            case 2:
                this.type = 0;
                this.code = aIn.optString("coupon_cd");
                // Strips the full-width "５００円" from the name; the amount is shown through
                // amountText, which is built from yen_balance.
                this.name = aIn.optString("coupon_name").replace("５００円", "");
                this.balance = aIn.optInt("yen_balance");
                this.amountText = String.format("%,d", this.balance) + "円";
                this.ticketId = aIn.optInt("ticket_id");
                this.activeDue = aIn.optString("active_due");
                this.activeDueMillis = AppUtils.parseDateTime(aIn.optString("active_due"));
                this.validText = "有効期限 : " + AppUtils.formatDate(AppUtils.parseDateTime(aIn.optString("active_due")), "yyyy/MM/dd");
                this.selectable = 1;
                this.sequence = aIn.optInt("seq");
                this.dividedSequence = aIn.optInt("divided_seq");


                break;
            default:
                break;
        }
    }

    /**
     * Copies the ticket fields and forces type to 0. label, status, rank, badge, selected,
     * textColor and unusedFlag are not copied and take their initial values.
     */
    public Coupon(Coupon aIn) {
        this.type = 0;
        this.code = aIn.code;
        this.name = aIn.name;
        this.balance = aIn.balance;
        this.amountText = aIn.amountText;
        this.ticketId = aIn.ticketId;
        this.activeDue = aIn.activeDue;
        this.activeDueMillis = aIn.activeDueMillis;
        this.validText = aIn.validText;
        this.selectable = aIn.selectable;
        this.sequence = aIn.sequence;
        this.dividedSequence = aIn.dividedSequence;
    }

    /**
     * Sorts the given list in place, earliest activeDueMillis first, and returns the same list
     * instance. Collections.sort is stable, so entries with equal expiry keep their relative
     * order.
     */
    public static ArrayList<Coupon> sortByActiveDue(ArrayList<Coupon> aIn) {
        Collections.sort(aIn, new Comparator<Coupon>() {
            @Override
            public int compare(Coupon aLhs, Coupon aRhs) {
                return Long.compare(aLhs.activeDueMillis, aRhs.activeDueMillis);
            }
        });
        return aIn;
    }

    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.name);
        out.writeString(this.amountText);
        out.writeString(this.validText);
        out.writeString(this.label);
        out.writeString(this.code);
        out.writeInt(this.balance);
        out.writeInt(this.ticketId);
        out.writeInt(this.sequence);
        out.writeInt(this.dividedSequence);
        out.writeInt(this.status);
        out.writeInt(this.type);
        out.writeInt(this.selectable);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Coupon createFromParcel(Parcel parcel) {
            return new Coupon(parcel);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };
}
