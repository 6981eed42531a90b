/*
 * Holds one record from several JSON payload shapes, chosen by an order_type code that decides
 * which subset of the public fields the constructor fills. parseList applies one type code to
 * every element of an array. The object can travel between Android components as a Parcelable or
 * through Java serialization. The Parcel constructor and writeToParcel share one fixed field
 * sequence, and only fields in that sequence survive a Parcel round trip.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import jp.ne.brinonex.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order implements Parcelable, Serializable {
    /**
     * Lets Android rebuild an Order, or an empty array of them, from a Parcel that writeToParcel
     * wrote.
     */
    public final static Creator CREATOR = new Creator() {
        @Override
        public Order createFromParcel(Parcel parcel) {
            return new Order(parcel);
        }

        @Override
        public Order [] newArray(int size) {
            return new Order [size];
        }
    };

    /**
     * Every instance starts with this fixed drawable, whichever constructor runs; nothing in this
     * class changes it, and it is not written to the Parcel.
     */
    public int backgroundRes = R.drawable.button_rect_white;
    public String orderId;
    public String threadId;
    public int shippingAmount;
    public int itemQuantity;
    public int itemPrice;
    public int grossAmount;
    public String itemName;
    public String branchName;
    public String shopName;
    public String deliveryStatus;
    public String deliveryLastNameKanji;
    public String deliveryFirstNameKanji;
    public String deliveryLastNameKana;
    public String deliveryFirstNameKana;
    public String deliveryPhone;
    public String deliveryZipCode;
    public String deliveryPrefecture;
    public String deliveryCity;
    public String deliveryBlock;
    public String deliveryBuilding;
    public String saleDate;
    /**
     * itemName0 through itemName9 hold the names of the first ten elements of item_list, in list
     * order, and are filled only for order_type 2.
     */
    public String itemName9;
    public String itemName8;
    public String itemName7;
    public String itemName6;
    public String itemName5;
    public String itemName4;
    public String itemName3;
    public String itemName2;
    public String itemName1;
    public String itemName0;
    public String paymentDatetime;
    public String cardLast4Digits;
    public String refundDatetime;
    public String jpoInformation;
    public String paymentMethod;
    public String trackingNumber;
    public String brandName;
    public String reservedText1;
    public String reservedText2;
    /**
     * Raw item array kept for order_type 2. It is transient, so Java serialization skips it, and
     * it is not written to the Parcel either, so it is null after either kind of round trip.
     */
    public transient JSONArray itemList;
    public String optionKey;
    public String displayText;

    /**
     * Fills only the fields for the given order_type, and any code outside 0 to 4 leaves every
     * field at its default. optString and optInt return an empty string or 0 for missing keys, so
     * absent data does not throw here.
     */
    public Order(JSONObject jsonObject, int order_type) {
        switch (order_type) {
            case 0:
                orderId = jsonObject.optString("order_id");
                threadId = jsonObject.optString("thread_id");
                shippingAmount = jsonObject.optInt("shipping_amount");
                grossAmount = jsonObject.optInt("gross_amount");
                // The suffix is appended unconditionally, so a missing branch_disp_name still
                // yields the suffix alone.
                branchName = jsonObject.optString("branch_disp_name") + "店";
                shopName = jsonObject.optString("shop_name");
                break;
            // Type 1 describes a single line item: its name, quantity and unit price.
            case 1:
                itemName = jsonObject.optString("item_name");
                itemQuantity = jsonObject.optInt("item_quantity");
                itemPrice = jsonObject.optInt("item_price");
                break;
            case 2:
                orderId = jsonObject.optString("order_id");
                // optJSONArray returns null when item_list is absent or not an array; the loop
                // condition checks for that, and the item names then stay null.
                itemList = jsonObject.optJSONArray("item_list");
                branchName = jsonObject.optString("branch_disp_name") + "店";
                shopName = jsonObject.optString("shop_name");
                deliveryStatus = jsonObject.optString("delivery_status");
                // Example: a three-element item_list fills itemName0, itemName1 and itemName2 and
                // leaves itemName3 to itemName9 null; elements at index 10 and beyond fall to the
                // default branch and are dropped.
                for(int j = 0; itemList != null && j < itemList.length(); j++) {
                    try {
                        JSONObject orderDetail = itemList.optJSONObject(j);
                        // getString throws when item_name is missing, so that element's slot stays
                        // null, and the catch below lets the loop go on to the next element.
                        String item_name = orderDetail.getString("item_name");
                        switch (j) {
                            case 0:
                                itemName0 = item_name;
                                break;
                            case 1:
                                itemName1 = item_name;
                                break;
                            case 2:
                                itemName2 = item_name;
                                break;
                            case 3:
                                itemName3 = item_name;
                                break;
                            case 4:
                                itemName4 = item_name;
                                break;
                            case 5:
                                itemName5 = item_name;
                                break;
                            case 6:
                                itemName6 = item_name;
                                break;
                            case 7:
                                itemName7 = item_name;
                                break;
                            case 8:
                                itemName8 = item_name;
                                break;
                            case 9:
                                itemName9 = item_name;
                                break;
                            default:
                                break;

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Type 3 carries the full detail of one order, copied as the server gives it: amounts,
            // dates, delivery name and address, and payment and shipment data.
            case 3:
                orderId = jsonObject.optString("order_id");
                itemPrice = jsonObject.optInt("item_price");
                shippingAmount = jsonObject.optInt("shipping_amount");
                grossAmount = jsonObject.optInt("gross_amount");
                shopName = jsonObject.optString("shop_name");
                branchName = jsonObject.optString("branch_disp_name") + "店";
                deliveryStatus = jsonObject.optString("delivery_status");
                paymentDatetime = jsonObject.optString("payment_datetime");
                refundDatetime = jsonObject.optString("refund_datetime");
                saleDate = jsonObject.optString("sale_date");
                deliveryLastNameKanji = jsonObject.optString("delivery_dest_shimei_kanji_sei");
                deliveryFirstNameKanji = jsonObject.optString("delivery_dest_shimei_kanji_mei");
                deliveryLastNameKana = jsonObject.optString("delivery_dest_shimei_kana_sei");
                deliveryFirstNameKana = jsonObject.optString("delivery_dest_shimei_kana_mei");
                deliveryZipCode = jsonObject.optString("delivery_dest_zip_code");
                deliveryPrefecture = jsonObject.optString("delivery_dest_prefecture");
                deliveryCity = jsonObject.optString("delivery_dest_city");
                deliveryBlock = jsonObject.optString("delivery_dest_block");
                deliveryBuilding = jsonObject.optString("delivery_dest_building");
                deliveryPhone = jsonObject.optString("delivery_dest_denwa_no");
                brandName = jsonObject.optString("brand_name");
                cardLast4Digits = jsonObject.optString("card_number_last4digits");
                jpoInformation = jsonObject.optString("jpo_information");
                paymentMethod = jsonObject.optString("payment_method");
                trackingNumber = jsonObject.optString("tracking_number");
                break;
            // Type 4 is a key paired with its display text.
            case 4:
                optionKey = jsonObject.optString("key");
                displayText = jsonObject.optString("disp");
                break;
            default:
                break;
        }
    }

    /**
     * Builds one Order per array element, all with the same order_type, and keeps the array order.
     */
    public static ArrayList<Order> parseList(JSONArray jsonArray, int order_type) {
        ArrayList<Order> orders = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            Order order = new Order(jsonObject, order_type);
            orders.add(order);
        }

        return orders;
    }

    /**
     * Must read in exactly the order writeToParcel writes. The sequence mixes strings and ints, so
     * any mismatch shifts every later field.
     */
    private Order(Parcel in) {
        orderId = in.readString();
        threadId = in.readString();
        shippingAmount = in.readInt();
        grossAmount = in.readInt();
        itemName = in.readString();
        itemPrice = in.readInt();
        itemName0 = in.readString();
        itemName1 = in.readString();
        itemName2 = in.readString();
        itemName3 = in.readString();
        itemQuantity = in.readInt();
        reservedText1 = in.readString();
        reservedText2 = in.readString();
        branchName = in.readString();
        shopName = in.readString();
        deliveryStatus = in.readString();
        paymentDatetime = in.readString();
        refundDatetime = in.readString();
        saleDate = in.readString();
        deliveryLastNameKanji = in.readString();
        deliveryFirstNameKanji = in.readString();
        deliveryLastNameKana = in.readString();
        deliveryFirstNameKana = in.readString();
        deliveryPhone = in.readString();
        deliveryZipCode = in.readString();
        deliveryPrefecture = in.readString();
        deliveryCity = in.readString();
        deliveryBlock = in.readString();
        deliveryBuilding = in.readString();
        brandName = in.readString();
        cardLast4Digits = in.readString();
        jpoInformation = in.readString();
        paymentMethod = in.readString();
        trackingNumber = in.readString();
        optionKey = in.readString();
        displayText = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(threadId);
        dest.writeInt(shippingAmount);
        dest.writeInt(grossAmount);
        dest.writeString(itemName);
        dest.writeInt(itemPrice);
        dest.writeString(itemName0);
        dest.writeString(itemName1);
        dest.writeString(itemName2);
        dest.writeString(itemName3);
        dest.writeInt(itemQuantity);
        dest.writeString(reservedText1);
        dest.writeString(reservedText2);
        dest.writeString(branchName);
        dest.writeString(shopName);
        dest.writeString(deliveryStatus);
        dest.writeString(paymentDatetime);
        dest.writeString(refundDatetime);
        dest.writeString(saleDate);
        dest.writeString(deliveryLastNameKanji);
        dest.writeString(deliveryFirstNameKanji);
        dest.writeString(deliveryLastNameKana);
        dest.writeString(deliveryFirstNameKana);
        dest.writeString(deliveryPhone);
        dest.writeString(deliveryZipCode);
        dest.writeString(deliveryPrefecture);
        dest.writeString(deliveryCity);
        dest.writeString(deliveryBlock);
        dest.writeString(deliveryBuilding);
        dest.writeString(brandName);
        dest.writeString(cardLast4Digits);
        dest.writeString(jpoInformation);
        dest.writeString(paymentMethod);
        dest.writeString(trackingNumber);
        dest.writeString(optionKey);
        dest.writeString(displayText);
    }
}
