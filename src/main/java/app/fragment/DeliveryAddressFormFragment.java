/*
 * Shows a form for entering or editing one delivery address, checks each field, can fill the
 * prefecture and city from a postal code lookup, and passes the checked address to a modal screen.
 * onCreateView wires the inputs. Text fields are checked when they lose focus, the prefecture
 * spinner is checked on later selections, and typing at least 7 characters into the postal code
 * enables the lookup button. Each validator shows or hides its own error label and, only on
 * success, copies the input into a matching value field. buildAddressJson reads those fields, so
 * the send button runs all ten validators before openAddressModal. When the arguments carry an
 * existing address, fillForm preloads the inputs and keeps its id and default flag for the
 * outgoing JSON.
 */
package app.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.model.DeliveryAddress;

import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;

import app.data.PrefectureData;

import app.validation.FixedLengthRule;
import app.validation.KanaRule;
import app.validation.MaxLengthRule;
import app.validation.PhoneLengthRule;
import app.validation.PhoneNumberRule;
import app.validation.RequiredRule;
import app.validation.ValidationRules;
import app.validation.Validator;

import app.dialog.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import app.adapter.PrefectureSpinnerAdapter;

/**
 *  配送先の入力フォーム画面
 */
public class DeliveryAddressFormFragment extends BaseFragment implements View.OnFocusChangeListener, TextWatcher {

	/**
	 * Set in onCreateView and used by every validator, dialog and request callback on this screen.
	 */
	private Context context;

    /**
     * Inflated layout that onCreateView returns; every view lookup in onCreateView goes through
     * it.
     */
    private View rootView;

    /**
     * Made visible when the postal code lookup answers with notFoundCode. It is hidden again on a
     * filled success answer or on an unhandled status.
     */
    private TextView completeAddressError;

    /**
     * Container passed to hideKeyboardAndFocus whenever the keyboard should close: on background
     * touches, on DONE, on the lookup button and on spinner taps.
     */
    private LinearLayout formRootLayout;

    /**
     * The ten inputs, counting the spinner, each pair with the error label of the same name below.
     * Each pair is kept in sync only through its own validateXxx method.
     */
    private EditText seiInput;
    private EditText meiInput;
    private EditText seiKanaInput;
    private EditText meiKanaInput;
    private EditText zipCodeInput;
    private Spinner prefectureSpinner;
    private EditText cityInput;
    private EditText blockNumberInput;
    private EditText buildingInput;
    private EditText denwaNoInput;

    private TextView errorTextSei;
    private TextView errorTextMei;
    private TextView errorTextSeiKana;
    private TextView errorTextMeiKana;
    private TextView errorTextZipCode;
    private TextView errorTextPrefecture;
    private TextView errorTextCity;
    private TextView errorTextBlockNumber;
    private TextView errorTextBuilding;
    private TextView errorTextDenwaNo;

    /**
     * The spinner's selected item is cast to Integer and used as an index into
     * PrefectureData.prefectures throughout this class.
     */
    private PrefectureSpinnerAdapter prefectureAdapter;

    /**
     * Starts the postal code lookup. onTextChanged enables it only while the postal code text has
     * at least 7 characters.
     */
    private TextView completeButton;

    /**
     * Copied from the preloaded address in fillForm and sent back unchanged by buildAddressJson.
     * It stays 0 when the form starts empty.
     */
    private int deliveryAddressId;

    /**
     * Last values that passed their validators. A field changes only on success, so after a failed
     * check it still holds the previous valid value, or null if there was none. The send button
     * re-runs every validator right before buildAddressJson reads them.
     */
    private String seiValue;
    private String meiValue;
    private String seiKanaValue;
    private String meiKanaValue;
    private String zipCodeValue;
    private String prefecture;
    private String city;
    private String blockNumber;
    private String building;
    private String denwaNo;
    /**
     * Carried from fillForm into the JSON unchanged. It is 0 for a new address because nothing
     * else assigns it.
     */
    private int defaultFlag;

    // 郵便番号が見つからない場合のステータスコード
    private final int notFoundCode = 4040;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // 画面の生成
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Captured before any listener is attached, because the validators, dialogs and request
        // callbacks all read this field.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_delivery_address_form, container, false);

        // 受け取った選択済み配送先
        Bundle bundle = getArguments();
        // The arguments must hold both keys. The list may be empty for a new entry; otherwise
        // fillForm uses only its first element.
        ArrayList<DeliveryAddress> selectedDeliveryAddress = (ArrayList<DeliveryAddress>) bundle.getSerializable("KEY_SELECTED_DELIVERY_ADDRESS");
        // Only passed through to the modal screen by openAddressModal; the form itself behaves the
        // same for either value.
        final int insertOrUpdate = bundle.getInt("KEY_INSERT_OR_UPDATE");

        formRootLayout = (LinearLayout) rootView.findViewById(R.id.root_layout_form);
        seiInput = (EditText) rootView.findViewById(R.id.edittext_shimei_kanji_sei);
        meiInput = (EditText) rootView.findViewById(R.id.edittext_shimei_kanji_mei);
        seiKanaInput = (EditText) rootView.findViewById(R.id.edittext_shimei_kana_sei);
        meiKanaInput = (EditText) rootView.findViewById(R.id.edittext_shimei_kana_mei);
        zipCodeInput = (EditText) rootView.findViewById(R.id.edittext_zip_code);
        prefectureSpinner = (Spinner) rootView.findViewById(R.id.spinner_prefecture);
        cityInput = (EditText) rootView.findViewById(R.id.edittext_city);
        blockNumberInput = (EditText) rootView.findViewById(R.id.edittext_block_number);
        buildingInput = (EditText) rootView.findViewById(R.id.edittext_building);
        denwaNoInput = (EditText) rootView.findViewById(R.id.edittext_denwa_no);

        errorTextSei = (TextView) rootView.findViewById(R.id.error_text_shimei_kanji_sei);
        errorTextMei = (TextView) rootView.findViewById(R.id.error_text_shimei_kanji_mei);
        errorTextSeiKana = (TextView) rootView.findViewById(R.id.error_text_shimei_kana_sei);
        errorTextMeiKana = (TextView) rootView.findViewById(R.id.error_text_shimei_kana_mei);
        errorTextZipCode = (TextView) rootView.findViewById(R.id.error_text_zip_code);
        errorTextPrefecture = (TextView) rootView.findViewById(R.id.error_text_prefecture);
        errorTextCity = (TextView) rootView.findViewById(R.id.error_text_city);
        errorTextBlockNumber = (TextView) rootView.findViewById(R.id.error_text_block_number);
        errorTextBuilding = (TextView) rootView.findViewById(R.id.error_text_building);
        errorTextDenwaNo = (TextView) rootView.findViewById(R.id.error_text_denwa_no);

        completeButton = (TextView) rootView.findViewById(R.id.button_complete_address);
        completeAddressError = (TextView) rootView.findViewById(R.id.text_complete_address_error);

        TextView backButton = (TextView) rootView.findViewById(R.id.button_back);
        final TextView sendButton = (TextView) rootView.findViewById(R.id.button_send);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is dismissed first; then the activity closes with a slide-out
                // animation instead of the default transition.
                hideKeyboardAndClearFocus(context, getView());
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 処理が走っている間は再タップ不可
                AppUtils.disableViewFor(500L, completeButton);
                hideKeyboardAndFocus(context, formRootLayout);
                sendAddressInfoRequest();
            }
        });

        // Returning true consumes every touch on the background, so tapping empty space only
        // closes the keyboard.
        formRootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboardAndFocus(context, formRootLayout);
                return true;
            }
        });

        // This fragment is the focus listener for all nine EditTexts, and onFocusChange dispatches
        // on the view to its validator. Only the postal code input also gets the TextWatcher
        // callbacks below.
        seiInput.setOnFocusChangeListener(this);
        meiInput.setOnFocusChangeListener(this);
        seiKanaInput.setOnFocusChangeListener(this);
        meiKanaInput.setOnFocusChangeListener(this);
        zipCodeInput.setOnFocusChangeListener(this);
        zipCodeInput.addTextChangedListener(this);
        cityInput.setOnFocusChangeListener(this);
        blockNumberInput.setOnFocusChangeListener(this);
        buildingInput.setOnFocusChangeListener(this);
        denwaNoInput.setOnFocusChangeListener(this);

        // Returning true consumes every editor action, so actions other than DONE are swallowed as
        // well.
        zipCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboardAndFocus(context, formRootLayout);
                }
                return true;
            }
        });

        denwaNoInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboardAndFocus(context, formRootLayout);
                }
                return true;
            }
        });

        // The spinner starts non-focusable, and the selection listener treats that as a one-shot
        // flag to skip the first automatic selection.
        prefectureAdapter = new PrefectureSpinnerAdapter(context);
        prefectureSpinner.setAdapter(prefectureAdapter);
        prefectureSpinner.setFocusable(false);

        // 選択済み配送先がある場合はフォームに初期値を設定する。
        if (selectedDeliveryAddress.size() > 0) {
            fillForm(selectedDeliveryAddress);
        }

        prefectureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //position：Spinnerで何番目がクリックされたか(stringArrayのindex)
                //初回の自動選択ではバリデーションを行わない
                if (!prefectureSpinner.isFocusable()) {
                   prefectureSpinner.setFocusable(true);
                } else {
                   // position is the index into PrefectureData.prefectures, the same index
                   // validatePrefecture expects.
                   validatePrefecture(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //NOP
            }
        });

        // スピナーを選んだ場合、キーボードを閉じる。
        prefectureSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // click ended
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hideKeyboardAndFocus(context, formRootLayout);
                }
                return false;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 連打防止
                AppUtils.disableViewFor(1000L, sendButton);

                // キーボードを閉じる
                hideKeyboardAndClearFocus(context, getView());

                // Converts the selected index to its prefecture name and back with indexOf. This
                // gives the same index unless that name also appears earlier in the array, because
                // indexOf returns the first match.
                int prefectureSpinnerItemIndex = 0;
                String selectedPrefecture = PrefectureData.prefectures[((Integer) prefectureSpinner.getSelectedItem())];
                List<String> prefectureList = Arrays.asList(PrefectureData.prefectures);
                prefectureSpinnerItemIndex = prefectureList.indexOf(selectedPrefecture);

                // Each validator returns true on error, so this list collects failures. All ten
                // run even after one fails, so every label is refreshed and every value field is
                // up to date before openAddressModal.
                ArrayList<Boolean> errors = new ArrayList<>();
                errors.add(validateSei());
                errors.add(validateMei());
                errors.add(validateSeiKana());
                errors.add(validateMeiKana());
                errors.add(validateZipCode());
                errors.add(validatePrefecture(prefectureSpinnerItemIndex));
                errors.add(validateCity());
                errors.add(validateBlockNumber());
                errors.add(validateBuilding());
                errors.add(validateDenwaNo());

                // A single true anywhere blocks navigation and shows one general alert; the
                // field-specific messages are already in their labels.
                if (errors.contains(true)) {
                    AppUtils.showAlertDialog(context, "", getString(R.string.error_form_validation_general));
                } else {
                    openAddressModal(insertOrUpdate);
                }
            }
        });

        return rootView;
    }

    // 郵便番号から住所を取得する。
    private void sendAddressInfoRequest() {

        // リクエストヘッダの設定
        final Map<String, String> headers = new HashMap<String, String>();
        // Sent alongside Volley's defaults through getHeaders, where these two values override any
        // default with the same name.
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));


        // The body is a JSON string shaped as {"zip_code_master":{"zip_code":...}}, sent as the
        // form parameter data by getParams.
        final JSONObject data = new JSONObject();
        try {
            final JSONObject zipCodeMaster = new JSONObject();
            // Sends the input text as typed; validateZipCode is not run before the lookup.
            zipCodeMaster.put("zip_code", zipCodeInput.getText().toString());
            data.put("zip_code_master", zipCodeMaster);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        final String url = "https://pay-api.example/api/payment_user/address_info";
        // Method 1 is Volley's POST, which is why getParams supplies the request body.
        RequestManager.getInstance(context).addRequest(
                new com.android.volley.toolbox.StringRequest(1, url, new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=" + url);
                        LogUtil.logDebug("response", response);

                        try {
                            JSONObject json = new JSONObject(response);

                            // Every branch keys off return_info.status_code. A missing object or
                            // key throws JSONException and ends in the network error below.
                            int statusCode = json.getJSONObject("return_info").getInt("status_code");

                            if (statusCode == 2000) {
                                JSONObject zipCodeMaster = json.optJSONObject("zip_code_master");

                                // An empty zip_code_master object leaves the form untouched.
                                if (zipCodeMaster.length() > 0) {
                                    completeAddressError.setVisibility(View.GONE);
                                    String prefecture = zipCodeMaster.optString("prefecture");
                                    String city = zipCodeMaster.optString("city");
                                    String town = zipCodeMaster.optString("town");

                                    // 都道府県
                                    int prefectureIndex = Arrays.asList(PrefectureData.prefectures).indexOf(prefecture);
                                    prefectureSpinner.setSelection(prefectureIndex);
                                    // 市区町村
                                    if ((city != null && !city.isEmpty()) || (town != null && !town.isEmpty())) {
                                        cityInput.setText(city + town);
                                        // Checking right away hides a stale city error and stores
                                        // the filled text in the city field, because setText alone
                                        // does not trigger the focus-loss check.
                                        validateCity();
                                    }

                                }
                            } else if (statusCode == notFoundCode) {
                                // This status is reported inline next to the form; no dialog is
                                // shown.
                                completeAddressError.setVisibility(View.VISIBLE);
                            } else if (statusCode == 5031) {
                                // Dismissing the maintenance dialog re-sends the same lookup, so
                                // the dialog returns for as long as the server keeps answering
                                // with this code.
                                String url = json.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(final DialogInterface dialog) {
                                        sendAddressInfoRequest();
                                    }
                                });
                            } else {
                                // Any other status shows the server-supplied title and message
                                // taken from display_error.
                                completeAddressError.setVisibility(View.GONE);
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                String title = json.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String message = json.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, title, message);
                            }
                        } catch (JSONException e) {
                            // Parse failures end the same way as transport failures: the generic
                            // network error.
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
						// Volley calls this for transport failures and for HTTP error responses;
						// neither changes the form.
						LogUtil.logDebug("volleyError", "URL=" + url);
                        AppUtils.showNetworkError(context);
                    }
                }) {
                    // リクエストヘッダ
                    @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Defaults go in first so that putAll with the custom headers overwrites any key
                // they share.
                Map<String, String> params = new HashMap<String, String>();
                params.putAll(super.getHeaders());
                params.putAll(headers);
                return params;
            }

                    // リクエストパラメータ
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("data", data.toString());
                        return params;
                    }
                }
        );
    }

    // 既登録配送先の情報からフォームを表示する。
    private void fillForm(ArrayList<DeliveryAddress> deliveryAddresses) {
        // Only the first element is used; one address is edited at a time.
        DeliveryAddress deliveryAddress = deliveryAddresses.get(0);

        this.deliveryAddressId = deliveryAddress.deliveryAddressId;
        seiInput.setText(deliveryAddress.shimeiKanjiSei);
        meiInput.setText(deliveryAddress.shimeiKanjiMei);
        seiKanaInput.setText(deliveryAddress.shimeiKanaSei);
        meiKanaInput.setText(deliveryAddress.shimeiKanaMei);
        zipCodeInput.setText(deliveryAddress.zipCode);

        int prefectureSelectedIndex = 0;
        // Spinner positions line up with PrefectureData.prefectures, so the stored name is looked
        // up by its array index.
        prefectureSelectedIndex = Arrays.asList(PrefectureData.prefectures).indexOf(deliveryAddress.prefecture);
        // The second argument turns off the selection animation.
        prefectureSpinner.setSelection(prefectureSelectedIndex,false);

        cityInput.setText(deliveryAddress.city);
        blockNumberInput.setText(deliveryAddress.block);
        buildingInput.setText(deliveryAddress.building);
        denwaNoInput.setText(deliveryAddress.denwaNo);

        // Stored only so buildAddressJson can send the same flag back.
        defaultFlag = deliveryAddress.defaultFlg;
    }

    // 入力された配送先をJSONに生成
    private JSONObject buildAddressJson() {
        // Reads the value fields, not the inputs, so the JSON holds only text that passed its
        // validator.
        JSONObject addressData = new JSONObject();
        try {
            addressData.put("delivery_address_id", this.deliveryAddressId);
            addressData.put("shimei_kanji_sei", seiValue);
            addressData.put("shimei_kanji_mei", meiValue);
            addressData.put("shimei_kana_sei", seiKanaValue);
            addressData.put("shimei_kana_mei", meiKanaValue);
            addressData.put("zip_code", zipCodeValue);
            addressData.put("prefecture", prefecture);
            addressData.put("city", city);
            addressData.put("block", blockNumber);
            // putOpt adds the key only when the value is non-null, so building and denwa_no are
            // left out if their fields were never set.
            addressData.putOpt("building", building);
            addressData.putOpt("denwa_no", denwaNo);
            addressData.put("default_flg", defaultFlag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return addressData;
    }

    // 次の画面へ入力した配送先情報を渡してモーダルを表示する。
    private void openAddressModal(int insertOrUpdate) {

        ArrayList<DeliveryAddress> deliveryAddresses = new ArrayList<>();

        // Packs the JSON back into a DeliveryAddress and ships it in a one-element list, the same
        // shape this fragment receives in its arguments.
        final DeliveryAddress deliveryAddress = new DeliveryAddress(buildAddressJson());
        deliveryAddresses.add(deliveryAddress);
        Intent intent = new Intent(getActivity(), ModalActivity.class);
        intent.putExtra("KEY_MODE", 92);
        // If a ModalActivity is already in the task, the activities above it are cleared rather
        // than a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("KEY_INPUT_DELIVERY_ADDRESS", deliveryAddresses);
        intent.putExtra("KEY_INSERT_OR_UPDATE", insertOrUpdate);
        startActivity(intent);

        // The new screen slides in from the left while the current one stays in place.
        getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
    }

    /*
     * 各入力項目のバリデーション-------------------------
     */
    // 姓のバリデーション
    private boolean validateSei() {
        // Returns true when the surname fails, the reverse of a success flag. A new Validator is
        // built on every call, so errors from earlier checks do not carry over; only the first
        // message is shown.
        boolean error = false;

        Validator seiValidator = new Validator(context);
        ValidationRules seiRules = new ValidationRules();

        // 姓必須
        seiRules.add(new RequiredRule());
        // 20文字以内
        seiRules.add(new MaxLengthRule(20,0));

        seiValidator.validate(seiInput, seiRules);
        List<String> seiErrors = seiValidator.getErrors();
        // エラーがある場合
        if (!seiErrors.isEmpty()) {
            error = true;
            errorTextSei.setVisibility(View.VISIBLE);
            errorTextSei.setText(seiErrors.get(0));
        } else {
            errorTextSei.setVisibility(View.INVISIBLE);
            errorTextSei.setText("");
            seiValue = seiInput.getText().toString();
        }
        // Logs the full error list, which can hold more messages than the single one shown in the
        // label.
        Log.d("姓エラー一覧", seiErrors.toString());
        return error;
    }

    // 名のバリデーション
    private boolean validateMei() {
        // Same pattern as validateSei, with the result going to meiValue.
        boolean error = false;

        Validator meiValidator = new Validator(context);
        ValidationRules meiRules = new ValidationRules();

        // 名必須
        meiRules.add(new RequiredRule());
        // 20文字以内
        meiRules.add(new MaxLengthRule(20,0));

        meiValidator.validate(meiInput, meiRules);
        List<String> meiErrors = meiValidator.getErrors();
        // エラーがある場合
        if (!meiErrors.isEmpty()) {
            error = true;
            errorTextMei.setVisibility(View.VISIBLE);
            errorTextMei.setText(meiErrors.get(0));
        } else {
            errorTextMei.setVisibility(View.INVISIBLE);
            errorTextMei.setText("");
            meiValue = meiInput.getText().toString();
        }
        Log.d("名エラー一覧", meiErrors.toString());
        return error;
    }

    // セイのバリデーション
    private boolean validateSeiKana() {
        // Same as the kanji name checks plus KanaRule; all three rules must pass before
        // seiKanaValue is updated.
        boolean error = false;

        Validator seiKanaValidator = new Validator(context);
        ValidationRules seiKanaRules = new ValidationRules();

        // セイ必須
        seiKanaRules.add(new RequiredRule());
        // 20文字以内
        seiKanaRules.add(new MaxLengthRule(20,0));
        // かなチェック
        seiKanaRules.add(new KanaRule());

        seiKanaValidator.validate(seiKanaInput, seiKanaRules);
        List<String> seiKanaErrors = seiKanaValidator.getErrors();
        // エラーがある場合
        if (!seiKanaErrors.isEmpty()) {
            error = true;
            errorTextSeiKana.setVisibility(View.VISIBLE);
            errorTextSeiKana.setText(seiKanaErrors.get(0));
        } else {
            errorTextSeiKana.setVisibility(View.INVISIBLE);
            errorTextSeiKana.setText("");
            seiKanaValue = seiKanaInput.getText().toString();
        }
        Log.d("セイエラー一覧", seiKanaErrors.toString());
        return error;
    }

    // メイのバリデーション
    private boolean validateMeiKana() {
        // Mirrors validateSeiKana for the given name, writing meiKanaValue.
        boolean error = false;

        Validator meiKanaValidator = new Validator(context);
        ValidationRules meiKanaRules = new ValidationRules();

        // メイ必須
        meiKanaRules.add(new RequiredRule());
        // 20文字以内
        meiKanaRules.add(new MaxLengthRule(20,0));
        // かなチェック
        meiKanaRules.add(new KanaRule());

        meiKanaValidator.validate(meiKanaInput, meiKanaRules);
        List<String> meiKanaErrors = meiKanaValidator.getErrors();
        // エラーがある場合
        if (!meiKanaErrors.isEmpty()) {
            error = true;
            errorTextMeiKana.setVisibility(View.VISIBLE);
            errorTextMeiKana.setText(meiKanaErrors.get(0));
        } else {
            errorTextMeiKana.setVisibility(View.INVISIBLE);
            errorTextMeiKana.setText("");
            meiKanaValue = meiKanaInput.getText().toString();
        }
        Log.d("メイエラー一覧", meiKanaErrors.toString());
        return error;
    }

    // 郵便番号のバリデーション
    private boolean validateZipCode() {
        boolean error = false;
        // 7 is also the length at which onTextChanged enables the lookup button. For example, a
        // 7-character numeric code passes both length rules, while 6 or 8 characters fail.
        final int lengthOfZipCode = 7;

        Validator zipCodeValidator = new Validator(context);
        ValidationRules zipCodeRules = new ValidationRules();

        // 必須
        zipCodeRules.add(new RequiredRule());
        // 7文字
        zipCodeRules.add(new FixedLengthRule(lengthOfZipCode, 2));
        // 7文字
        zipCodeRules.add(new MaxLengthRule(lengthOfZipCode, 2));
        // 数値
        zipCodeRules.add(new PhoneNumberRule());

        zipCodeValidator.validate(zipCodeInput, zipCodeRules);
        List<String> zipCodeErrors = zipCodeValidator.getErrors();
        // エラーがある場合
        if (!zipCodeErrors.isEmpty()) {
            error = true;
            errorTextZipCode.setVisibility(View.VISIBLE);
            errorTextZipCode.setText(zipCodeErrors.get(0));
        } else {
            errorTextZipCode.setVisibility(View.INVISIBLE);
            errorTextZipCode.setText("");
            zipCodeValue = zipCodeInput.getText().toString();
        }
        Log.d("郵便番号エラー一覧", zipCodeErrors.toString());
        return error;
    }

    // 都道府県のバリデーション
    private boolean validatePrefecture(int spinnerIndex) {
        // Unlike the other validators, this one uses no Validator; it decides from the index alone
        // and writes a fixed message.
        boolean error = false;

        // Only index 0 holding the placeholder prompt counts as unselected; any other index
        // passes.
        if (spinnerIndex == 0 && PrefectureData.prefectures[spinnerIndex] == "都道府県を選択してください") {
            error = true;
            errorTextPrefecture.setVisibility(View.VISIBLE);
            errorTextPrefecture.setText("都道府県を選択してください。");
        } else {
            errorTextPrefecture.setVisibility(View.INVISIBLE);
            errorTextPrefecture.setText("");
            // The stored name comes from the spinner's current item, not from spinnerIndex, so
            // both must refer to the same selection.
            prefecture = PrefectureData.prefectures[((Integer) prefectureSpinner.getSelectedItem())];
        }

        return error;
    }

    // 市区町村のバリデーション
    private boolean validateCity() {
        // Also called after a successful postal code lookup, so the filled city text is checked
        // and stored immediately.
        boolean error = false;

        Validator cityValidator = new Validator(context);
        ValidationRules cityRules = new ValidationRules();

        // 必須
        cityRules.add(new RequiredRule());
        // 20文字以内
        cityRules.add(new MaxLengthRule(20,0));

        cityValidator.validate(cityInput, cityRules);
        List<String> cityErrors = cityValidator.getErrors();
        // エラーがある場合
        if (!cityErrors.isEmpty()) {
            error = true;
            errorTextCity.setVisibility(View.VISIBLE);
            errorTextCity.setText(cityErrors.get(0));
        } else {
            errorTextCity.setVisibility(View.INVISIBLE);
            errorTextCity.setText("");
            city = cityInput.getText().toString();
        }
        Log.d("市区町村エラー一覧", cityErrors.toString());

        return error;
    }

    // 番地のバリデーション
    private boolean validateBlockNumber() {
        // Same required and length rules as the city, writing blockNumber.
        boolean error = false;

        Validator blockNumberValidator = new Validator(context);
        ValidationRules blockNumberRules = new ValidationRules();

        // 必須
        blockNumberRules.add(new RequiredRule());
        // 20文字以内
        blockNumberRules.add(new MaxLengthRule(20,0));

        blockNumberValidator.validate(blockNumberInput, blockNumberRules);
        List<String> blockNumberErrors = blockNumberValidator.getErrors();
        // エラーがある場合
        if (!blockNumberErrors.isEmpty()) {
            error = true;
            errorTextBlockNumber.setVisibility(View.VISIBLE);
            errorTextBlockNumber.setText(blockNumberErrors.get(0));
        } else {
            errorTextBlockNumber.setVisibility(View.INVISIBLE);
            errorTextBlockNumber.setText("");
            blockNumber = blockNumberInput.getText().toString();
        }
        Log.d("番地エラー一覧", blockNumberErrors.toString());

        return error;
    }

    // マンションのバリデーション
    private boolean validateBuilding() {
        // The only optional field: with no RequiredRule, empty text passes and building becomes an
        // empty string rather than null.
        boolean error = false;

        Validator buildingValidator = new Validator(context);
        ValidationRules buildingRules = new ValidationRules();

        // 20文字以内
        buildingRules.add(new MaxLengthRule(20,0));

        buildingValidator.validate(buildingInput, buildingRules);
        List<String> buildingErrors = buildingValidator.getErrors();
        // エラーがある場合
        if (!buildingErrors.isEmpty()) {
            error = true;
            errorTextBuilding.setVisibility(View.VISIBLE);
            errorTextBuilding.setText(buildingErrors.get(0));
        } else {
            errorTextBuilding.setVisibility(View.INVISIBLE);
            errorTextBuilding.setText("");
            building = buildingInput.getText().toString();
        }
        Log.d("マンションエラー一覧", buildingErrors.toString());

        return error;
    }

    // 電話番号のバリデーション
    private boolean validateDenwaNo() {
        // The only field whose rules use 9 and 13 as limits. It also shares PhoneNumberRule with
        // the postal code.
        boolean error = false;

        Validator denwaNoValidator = new Validator(context);
        ValidationRules denwaNoRules = new ValidationRules();

        // 必須
        denwaNoRules.add(new RequiredRule());
        // 電話番号の桁数
        denwaNoRules.add(new PhoneLengthRule(9, 1));
        // 13文字以内
        denwaNoRules.add(new MaxLengthRule(13, 1));
        // 数値
        denwaNoRules.add(new PhoneNumberRule());

        denwaNoValidator.validate(denwaNoInput, denwaNoRules);
        List<String> denwaNoErrors = denwaNoValidator.getErrors();

        // エラーがある場合
        if (!denwaNoErrors.isEmpty()) {
            error = true;
            errorTextDenwaNo.setVisibility(View.VISIBLE);
            errorTextDenwaNo.setText(denwaNoErrors.get(0));
        } else {
            errorTextDenwaNo.setVisibility(View.INVISIBLE);
            errorTextDenwaNo.setText("");
            denwaNo = denwaNoInput.getText().toString();
        }
        Log.d("電話番号エラー一覧", denwaNoErrors.toString());

        return error;
    }

    // 各入力フィールドがフォーカスを外れた場合、バリデーション処理を行う。
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // trueがフォーカス当たるイベント、falseがフォーカス外れるイベント
        if (!hasFocus) {
            // Only the EditTexts registered in onCreateView reach this chain. The spinner is validated from
            // its own selection listener.
            if (v.equals(seiInput)) {
                validateSei();
            } else if (v.equals(meiInput)) {
                validateMei();
            } else if (v.equals(seiKanaInput)) {
                validateSeiKana();
            } else if (v.equals(meiKanaInput)) {
                validateMeiKana();
            } else if (v.equals(zipCodeInput)) {
                validateZipCode();
            } else if (v.equals(cityInput)) {
                validateCity();
            } else if (v.equals(blockNumberInput)) {
                validateBlockNumber();
            } else if (v.equals(buildingInput)) {
                validateBuilding();
            } else if (v.equals(denwaNoInput)) {
                validateDenwaNo();
            }
        }
    }

    // これ以下は郵便番号の入力監視
    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // 郵便番号が7文字以上なら住所補完ボタンを押下可能にする。
        if (s.length() >= 7) {
            completeButton.setEnabled(true);
        } else {
            completeButton.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
