/*
 * Represents one row of several history and ticket lists. Each row is built from server JSON in
 * one of ten shapes chosen by aType (0 to 9). Each shape fills title, subtitle and description
 * with ready-to-show Japanese text, plus a few shape-specific fields. fromJsonArray applies one
 * shape to a whole array, sortByTime orders rows newest first by timeMillis, and daysUntilExpiry
 * counts the days left before dateText. The Parcel round trip carries only the display fields, so
 * timeMillis, ticketName, issueYen and purchaseId do not survive parcelling.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;

public class MileHistory implements Parcelable, Serializable {

    /**
     * Reads seven strings and two ints in writeToParcel's order; every other field comes back at
     * its default.
     */
    private MileHistory(Parcel aIn) {
        this.title = aIn.readString();
        this.subtitle = aIn.readString();
        this.description = aIn.readString();
        this.detail = aIn.readString();
        this.couponCode = aIn.readString();
        this.dateText = aIn.readString();
        this.displayFlag = aIn.readInt();
        this.bannerImage = aIn.readString();
        this.qrFlag = aIn.readInt();
    }

    public String title;
    public String subtitle;
    public String description;
    public String detail;
    public String bannerImage;
    /**
     * Only shapes 0 and 8 set timeMillis; rows of other shapes keep 0.
     */
    public long timeMillis;
    public String dateText;
    public String expiryText;
    public String couponCode;
    public String transitionUrl;
    public String ticketName;
    public int issueYen;
    public int displayFlag;
    public int qrFlag;
    public boolean hasGetDate;
    public String getDateText;
    public int purchaseId;

    /**
     * Subtracts now from dateText parsed as a JST ISO date-time and truncates whole days toward
     * zero. For example, 36 hours ahead gives 1, 12 hours past gives 0, and 30 hours past gives
     * -1. dateText is set only by shape 5.
     */
    public static int daysUntilExpiry(MileHistory aIn) {

        long currMillis = System.currentTimeMillis();
        long diff = AppUtils.parseIsoDateTimeJst(aIn.dateText) - currMillis;

        return (int)(diff / (24 * 60 * 60 * 1000));
    }


    /**
     * Converts each element with the same aType, in array order; an empty array gives an empty
     * list.
     */
    public static ArrayList<MileHistory> fromJsonArray(JSONArray aIn, int aType) {
        ArrayList<MileHistory> result = new ArrayList<MileHistory>();
        for (int i = 0; i < aIn.length(); ++i) {
            JSONObject json = aIn.optJSONObject(i);
            MileHistory mileHistory = new MileHistory(json, aType);
            result.add(mileHistory);
        }
        return result;
    }

    /**
     * Sorts in place newest first by comparing right against left, and returns the same list; rows
     * whose timeMillis is 0 go to the end.
     */
    public static ArrayList<MileHistory> sortByTime(ArrayList<MileHistory> aIn) {
        Collections.sort(aIn, new Comparator<MileHistory>() {
            @Override
            public int compare(MileHistory aLhs, MileHistory aRhs) {
                return Long.compare(aRhs.timeMillis, aLhs.timeMillis);
            }
        });
        return aIn;
    }

    /**
     * There is no default branch, so an aType outside 0 to 9 leaves every field at its initial
     * value. Only shape 0 catches exceptions. In the other shapes, a missing nested object such as
     * ticket_master makes optJSONObject return null, and the resulting exception leaves the
     * constructor.
     */
    public MileHistory(JSONObject aJSON, int aType) {
        switch (aType) {
            case 0:
                // Empty defaults set before the try keep title, subtitle and description non-null
                // even when parsing stops part way.
                this.title = "";
                this.subtitle = "";
                this.description = "";
                try {
                    this.title = aJSON.optJSONObject("yakata_master").optString("yakata_name");
                    this.subtitle = aJSON.optString("shop_name");
                    String strDate = AppUtils.formatDate(AppUtils.parseIsoDateTime(aJSON.optString("for_display_purchase_datetime")), "yyyy/MM/dd");
                    int strAmount = aJSON.optInt("mile_get_target_price");
                    // Example: mile_get_target_price 12345 with return_flag 1 gives the formatted
                    // date followed by "に12,345円返品"; any other flag ends in "円購入" instead.
                    this.description = aJSON.optInt("return_flag") == 1 ?
                            strDate + "に" + String.format("%,d", strAmount) + "円返品" :
                            strDate + "に" + String.format("%,d", strAmount) + "円購入";

                    // The displayed date uses parseIsoDateTime, while this sort key uses the JST
                    // variant of the same field.
                    this.timeMillis = AppUtils.parseIsoDateTimeJst(aJSON.optString("for_display_purchase_datetime"));

                    this.displayFlag = 0;
                    this.bannerImage = null;
                    this.purchaseId = aJSON.optInt("purchase_id");
                    this.transitionUrl = aJSON.optString("transition_url");
                    this.getDateText = AppUtils.formatDate(AppUtils.parseIsoDateTime(aJSON.optString("get_datetime")), "yyyy/MM/dd");
                    // org.json returns the text "null" for a JSON null value, so this is false
                    // when get_datetime was sent as null.
                    this.hasGetDate = !aJSON.optString("get_datetime").equals("null");

                    // Looks only at the first credit-card history entry. When that entry has a
                    // non-null mile_get_target_price of 0, the note marking the purchase as not
                    // counted for miles is appended to description. getJSONArray throws if the
                    // value is not an array, which the catch below absorbs.
                    if (!aJSON.isNull("user_credit_card_mile_get_history")) {
                        JSONArray creditCards = aJSON.getJSONArray("user_credit_card_mile_get_history");
                        if (creditCards != null && creditCards.length() > 0) {
                            JSONObject tmp = creditCards.optJSONObject(0);
                            if (!tmp.isNull("mile_get_target_price") && tmp.optInt("mile_get_target_price") == 0) {
                                this.description += "（マイル加算対象外）";
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                this.title = "";
                // Example: get_mile 1500 gives "1,500 マイル獲得".
                this.subtitle = String.format("%,d", aJSON.optInt("get_mile")) + " マイル獲得";
                String typeName = aJSON.optString("x_for_type_display_name");
                this.description = AppUtils.formatDate(AppUtils.parseIsoDateTimeJst(aJSON.optString("get_datetime")), "yyyy/MM/dd") + "　" + typeName;
                this.displayFlag = 0;
                this.bannerImage = null;

                break;
            case 2:
                // Ticket-acquisition row: the date plus ticket name forms the title, the issued
                // yen amount goes in subtitle, and description holds the expiry note.
                this.title = AppUtils.formatDate(AppUtils.parseIsoDateTimeJst(aJSON.optString("get_datetime")), "yyyy/MM/dd") + " " + aJSON.optJSONObject("ticket_master").optString("ticket_name");
                this.subtitle = "ショップチケット" + String.format("%,d", aJSON.optJSONObject("ticket_master").optInt("issue_yen")) + "YEN獲得！";
                this.description = "※有効期限は" + AppUtils.formatDate(AppUtils.parseIsoDateTimeJst(aJSON.optString("active_due")), "yyyy/MM/dd") + "です。";

                this.displayFlag = 0;
                this.bannerImage = null;

                break;
            case 3:
                // Held-ticket row showing the ticket name, its yen value and the expiry date
                // followed by "まで".
                this.title = aJSON.optJSONObject("ticket_master").optString("ticket_name");
                this.subtitle = String.format("%,d", aJSON.optJSONObject("ticket_master").optInt("issue_yen")) + "YEN";
                this.description = AppUtils.formatDate(AppUtils.parseIsoDateTimeJst(aJSON.optString("active_due")), "yyyy/MM/dd") + "まで";

                this.displayFlag = 0;
                this.bannerImage = null;

                break;
            case 4:
                this.title = "";
                this.subtitle = aJSON.optJSONObject("yakata_master").optString("yakata_name");
                this.description = "";

                // Check-in age in days from AppUtils.daysSinceDate, e.g. "3日前にチェックイン" when it
                // returns 3; this overwrites the empty description set just above.
                this.description = AppUtils.daysSinceDate(AppUtils.parseIsoDateTime(aJSON.optString("checkin_datetime"))) + "日前にチェックイン";

                this.displayFlag = 0;
                this.bannerImage = null;
                break;
            case 5:
                // Coupon row that keeps the raw display_end_date in dateText for daysUntilExpiry.
                // It takes the banner flag and image from the server, instead of the fixed 0 and
                // null used by other shapes.
                this.title = AppUtils.formatDate(AppUtils.parseIsoDateTimeJst(aJSON.optString("display_start_date")), "yyyy/MM/dd") + "　" + aJSON.optString("description");
                this.subtitle = aJSON.optString("coupon_name");
                this.couponCode = aJSON.optString("coupon_cd");
                this.dateText = aJSON.optString("display_end_date");
                this.description = "※有効期限は" + AppUtils.formatDate(AppUtils.parseIsoDateTimeJst(aJSON.optString("display_end_date")), "yyyy/MM/dd") + "です。";

                this.displayFlag = aJSON.optInt("banner_display_flag");
                this.bannerImage = aJSON.optString("banner_image");
                break;
            case 6:
                // Generic four-text row with a QR issue flag and coupon code; displayFlag and
                // bannerImage stay at their defaults.
                this.title = aJSON.optString("text1");
                this.subtitle = aJSON.optString("text2");
                this.description = aJSON.optString("text3");
                this.detail = aJSON.optString("text4");
                this.qrFlag = aJSON.optInt("qr_issue_flag");
                this.couponCode = aJSON.optString("coupon_cd");
                break;
            case 7:
                this.title = "";
                this.subtitle = aJSON.optString("text1");
                this.description = aJSON.optString("text2");

                this.displayFlag = 0;
                this.bannerImage = null;
                break;
            case 8:
                this.ticketName = aJSON.optJSONObject("ticket_master").optString("ticket_name");
                this.issueYen = aJSON.optJSONObject("ticket_master").optInt("issue_yen");
                this.expiryText = AppUtils.formatDate(AppUtils.parseIsoDateTimeJst(aJSON.optString("active_due")), "yyyy/MM/dd");
                // This sort key is parsed with parseDate, a different parser from the JST one used
                // for expiryText on the line above.
                this.timeMillis = AppUtils.parseDate(aJSON.optString("active_due"));

                this.displayFlag = 0;
                this.bannerImage = null;
                break;
            case 9:
                // Same text mapping as shape 7; displayFlag and bannerImage are already 0 and null
                // by default.
                this.title = "";
                this.subtitle = aJSON.optString("text1");
                this.description = aJSON.optString("text2");
                break;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.title);
        out.writeString(this.subtitle);
        out.writeString(this.description);
        out.writeString(this.detail);
        out.writeString(this.couponCode);
        out.writeString(this.dateText);
        out.writeInt(this.displayFlag);
        out.writeString(this.bannerImage);
        out.writeInt(this.qrFlag);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public MileHistory createFromParcel(Parcel parcel) {
            return new MileHistory(parcel);
        }

        @Override
        public MileHistory[] newArray(int size) {
            return new MileHistory[size];
        }
    };
}
