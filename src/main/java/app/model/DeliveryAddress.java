package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One delivery address, or the customer's own record, as the server sends it under
 * delivery_address_master or app_payment_user_master. Each field holds the JSON key of the same
 * name; a missing key gives "" or 0.
 */
public class DeliveryAddress implements Serializable {
    public int deliveryAddressId;
    public String shimeiKanjiSei;
    public String shimeiKanjiMei;
    public String shimeiKanaSei;
    public String shimeiKanaMei;
    public String email;
    public String denwaNo;
    public String zipCode;
    public String prefecture;
    public String city;
    public String block;
    public String building;
    public int defaultFlg;

    public DeliveryAddress(JSONObject jsonObject) {
        deliveryAddressId = jsonObject.optInt("delivery_address_id");
        shimeiKanjiSei = jsonObject.optString("shimei_kanji_sei");
        shimeiKanjiMei = jsonObject.optString("shimei_kanji_mei");
        shimeiKanaSei = jsonObject.optString("shimei_kana_sei");
        shimeiKanaMei = jsonObject.optString("shimei_kana_mei");
        email = jsonObject.optString("email");
        denwaNo = jsonObject.optString("denwa_no");
        zipCode = jsonObject.optString("zip_code");
        prefecture = jsonObject.optString("prefecture");
        city = jsonObject.optString("city");
        block = jsonObject.optString("block");
        building = jsonObject.optString("building");
        defaultFlg = jsonObject.optInt("default_flg");
    }

    /**
     * Every element becomes one DeliveryAddress, in array order.
     */
    public static ArrayList<DeliveryAddress> fromJsonArray(JSONArray jsonArray) {
        ArrayList<DeliveryAddress> addresses = new ArrayList<>();
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            addresses.add(new DeliveryAddress(jsonObject));
        }
        return addresses;
    }
}
