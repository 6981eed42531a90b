/*
 * Holds one message-thread record, filled from a server JSON object in one of three shapes
 * selected by aType: a thread list row, a thread detail header, or a single message. fromJsonArray
 * applies the same shape to each array element in order. The object travels between components
 * through Parcel, and the private constructor reads fields in the order writeToParcel writes them.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import jp.ne.brinonex.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageThread implements Parcelable, Serializable {

    /**
     * Reads seventeen strings and one int in writeToParcel's order. buttonBackground is not in the
     * Parcel and returns to its declared default.
     */
    private MessageThread(Parcel aIn) {
        this.threadId = aIn.readString();
        this.messageId = aIn.readString();
        this.threadTitle = aIn.readString();
        this.lastUpdateText = aIn.readString();
        this.readFlag = aIn.readInt();
        this.shopLabel = aIn.readString();
        this.footerText = aIn.readString();
        this.headerText = aIn.readString();
        this.shopName = aIn.readString();
        this.message = aIn.readString();
        this.reservedText = aIn.readString();
        this.paymentFlag = aIn.readString();
        this.paymentCompleted = aIn.readString();
        this.orderCancelDatetime = aIn.readString();
        this.refundDatetime = aIn.readString();
        this.sender = aIn.readString();
        this.sendDatetime = aIn.readString();
        this.topSendDatetime = aIn.readString();
    }

    public String threadId;
    public String messageId;
    public String threadTitle;
    public String lastUpdateText;
    public int readFlag;
    public String shopLabel;
    /**
     * footerText, reservedText and headerText are not assigned by the JSON constructor, but they
     * are still written to and read from the Parcel.
     */
    public String footerText;
    public String reservedText;
    public String headerText;
    public String shopName;
    public String message;
    public String sender;
    public String sendDatetime;
    public String topSendDatetime;
    /**
     * Payment, cancellation and refund values are kept as the raw strings the server sent, dates
     * included, with no parsing.
     */
    public String paymentFlag;
    public String paymentCompleted;
    public String orderCancelDatetime;
    public String refundDatetime;
    /**
     * Drawable resource id used as a button background; it is not carried in the Parcel.
     */
    public int buttonBackground = R.drawable.button_rect_white;

    /**
     * Converts each array element with the same aType, preserving array order; an empty array
     * yields an empty list.
     */
    public static ArrayList<MessageThread> fromJsonArray(JSONArray aIn, int aType) {
        ArrayList<MessageThread> result = new ArrayList<MessageThread>();
        for (int i = 0; i < aIn.length(); ++i) {
            JSONObject json = aIn.optJSONObject(i);
            MessageThread mileHistory = new MessageThread(json, aType);
            result.add(mileHistory);
        }
        return result;
    }

    /**
     * aType 0 reads thread list fields: title, last update and read state. aType 1 reads the
     * thread header with payment, cancellation and refund status. aType 2 reads one message with
     * its sender and send time. Any other value leaves every field null or zero.
     */
    public MessageThread(JSONObject aJSON, int aType) {
        switch (aType) {
            case 0:
                this.threadId = aJSON.optString("thread_id");
                this.threadTitle = aJSON.optString("title");
                this.lastUpdateText = aJSON.optString("last_update_datetime");
                this.readFlag = aJSON.optInt("is_read");
                // Appends the store suffix "店" to the branch name. A missing branch_disp_name
                // still yields "店", because optString returns an empty string for an absent key.
                this.shopLabel = aJSON.optString("branch_disp_name") + "店";
                this.shopName = aJSON.optString("shop_name");
                break;
            case 1:
                this.threadId = aJSON.optString("thread_id");
                this.threadTitle = aJSON.optString("title");
                this.messageId = aJSON.optString("message_id");
                this.message = aJSON.optString("message");
                this.topSendDatetime = aJSON.optString("top_send_datetime");
                this.paymentFlag = aJSON.optString("payment_flg");
                this.paymentCompleted = aJSON.optString("payment_completed");
                this.orderCancelDatetime = aJSON.optString("order_cancel_datetime");
                this.refundDatetime = aJSON.optString("refund_datetime");

                // Same label rule as the list shape, so header and list rows show the branch
                // identically.
                this.shopLabel = aJSON.optString("branch_disp_name") + "店";
                this.shopName = aJSON.optString("shop_name");
                break;
            case 2:
                this.threadId = aJSON.optString("thread_id");
                this.messageId = aJSON.optString("message_id");
                this.message = aJSON.optString("message");
                // Only this shape fills sendDatetime and sender; the header shape uses
                // topSendDatetime instead.
                this.sendDatetime = aJSON.optString("message_send_datetime");
                this.sender = aJSON.optString("sender");
                break;
            default:
                break;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.threadId);
        out.writeString(this.messageId);
        out.writeString(this.threadTitle);
        out.writeString(this.lastUpdateText);
        out.writeInt(this.readFlag);
        out.writeString(this.shopLabel);
        out.writeString(this.footerText);
        out.writeString(this.headerText);
        out.writeString(this.shopName);
        out.writeString(this.message);
        out.writeString(this.reservedText);
        out.writeString(this.paymentFlag);
        out.writeString(this.paymentCompleted);
        out.writeString(this.orderCancelDatetime);
        out.writeString(this.refundDatetime);
        out.writeString(this.sender);
        out.writeString(this.sendDatetime);
        out.writeString(this.topSendDatetime);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public MessageThread createFromParcel(Parcel parcel) {
            return new MessageThread(parcel);
        }

        @Override
        public MessageThread[] newArray(int size) {
            return new MessageThread[size];
        }
    };
}
