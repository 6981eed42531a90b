/*
 * Collects a customer's name in kanji and kana, an email address typed twice and a phone number,
 * then opens a confirmation screen. Each field is validated when it loses focus, and all seven are
 * validated again when send is pressed. Only a passing check copies the field's text into the
 * matching String field, and buildCustomerJson reads from those fields. On a fully valid send,
 * openConfirmation wraps that JSON in a DeliveryAddress and starts ModalActivity. It passes the
 * registered info through, along with a flag telling whether the email differs from the registered
 * one.
 */
package app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.validation.KanaRule;
import app.validation.EmailFormatRule;
import app.validation.EmailMatchRule;
import app.validation.MaxLengthRule;
import app.validation.PhoneLengthRule;
import app.validation.PhoneNumberRule;
import app.validation.RequiredRule;
import app.validation.ValidationRules;
import app.validation.Validator;

import app.model.DeliveryAddress;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInfoFormFragment extends BaseFragment implements View.OnFocusChangeListener {
  private Context context;
  private View rootView;
  private EditText kanjiSeiEdit, kanjiMeiEdit, kanaSeiEdit, kanaMeiEdit, emailEdit, emailConfirmEdit, phoneEdit;
  private TextView kanjiSeiError, kanjiMeiError, kanaSeiError, kanaMeiError, emailError, emailConfirmError, phoneError;
  /**
   * Entries used to prefill the form; only the first element is read, and only when the list is
   * non-empty.
   */
  private ArrayList<DeliveryAddress> customerInfoToInflate;
  /**
   * Last values that passed validation, one per field. email is filled only by
   * validateEmailConfirmation, and there is no separate confirmation copy.
   */
  private String kanjiSei, kanjiMei, kanaSei, kanaMei, email, phone;
  /**
   * Passed on unchanged to the confirmation screen; its first entry's email decides the edited
   * flag.
   */
  private ArrayList<DeliveryAddress> registeredCustomerInfo;
  /**
   * Tapping anywhere in this layout dismisses the keyboard, so it also serves as the focus target
   * when fields are left.
   */
  private LinearLayout rootLayout;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onFocusChange(View view, boolean hasFocus) {
    // Runs only when a field loses focus, so an error appears after the user moves on, not while
    // typing. Views other than the seven fields fall through every branch and are ignored.
    if (!hasFocus) {
      //入力項目を離れたときにバリデーションを実行
      if (view.equals(kanjiSeiEdit)) validateKanjiSei();
      else if (view.equals(kanjiMeiEdit)) validateKanjiMei();
      else if (view.equals(kanaSeiEdit)) validateKanaSei();
      else if (view.equals(kanaMeiEdit)) validateKanaMei();
      else if (view.equals(emailEdit)) validateEmail();
      else if (view.equals(emailConfirmEdit)) validateEmailConfirmation();
      else if (view.equals(phoneEdit)) validatePhone();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The arguments bundle must contain both list keys: both lists are dereferenced later with
    // size(), here and in openConfirmation.
    context = getActivity();
    rootView = inflater.inflate(R.layout.fragment_customer_info_form, container, false);
    Bundle bundle = getArguments();
    customerInfoToInflate = (ArrayList<DeliveryAddress>) bundle.getSerializable("KEY_CUSTOMER_INFO_TO_INFLATE");
    registeredCustomerInfo = (ArrayList<DeliveryAddress>) bundle.getSerializable("KEY_REGISTERED_CUSTOMER_INFO");
    rootLayout = (LinearLayout) rootView.findViewById(R.id.root_layout_form);
    kanjiSeiEdit = (EditText) rootView.findViewById(R.id.edittext_shimei_kanji_sei);
    kanjiMeiEdit = (EditText) rootView.findViewById(R.id.edittext_shimei_kanji_mei);
    kanaSeiEdit = (EditText) rootView.findViewById(R.id.edittext_shimei_kana_sei);
    kanaMeiEdit = (EditText) rootView.findViewById(R.id.edittext_shimei_kana_mei);
    emailEdit = (EditText) rootView.findViewById(R.id.edittext_email);
    emailConfirmEdit = (EditText) rootView.findViewById(R.id.edittext_email_for_confirmation);
    phoneEdit = (EditText) rootView.findViewById(R.id.edittext_denwa_no);
    kanjiSeiError = (TextView) rootView.findViewById(R.id.error_text_shimei_kanji_sei);
    kanjiMeiError = (TextView) rootView.findViewById(R.id.error_text_shimei_kanji_mei);
    kanaSeiError = (TextView) rootView.findViewById(R.id.error_text_shimei_kana_sei);
    kanaMeiError = (TextView) rootView.findViewById(R.id.error_text_shimei_kana_mei);
    emailError = (TextView) rootView.findViewById(R.id.error_text_email);
    emailConfirmError = (TextView) rootView.findViewById(R.id.error_text_email_for_confirmation);
    phoneError = (TextView) rootView.findViewById(R.id.error_text_denwa_no);
    TextView backButton = (TextView) rootView.findViewById(R.id.button_back);
    TextView sendButton = (TextView) rootView.findViewById(R.id.button_send);

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideKeyboardAndClearFocus(context, getView());
        getActivity().finish();
        getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
      }
    });

    // Returning true consumes every touch on the layout background after hiding the keyboard and
    // moving focus to the layout. Moving focus triggers onFocusChange for the field that had it.
    rootLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        hideKeyboardAndFocus(context, rootLayout);
        return true;
      }
    });

    // The fragment itself is the focus listener for all seven fields, and onFocusChange picks the
    // validator by identity.
    kanjiSeiEdit.setOnFocusChangeListener(this);
    kanjiMeiEdit.setOnFocusChangeListener(this);
    kanaSeiEdit.setOnFocusChangeListener(this);
    kanaMeiEdit.setOnFocusChangeListener(this);
    emailEdit.setOnFocusChangeListener(this);
    emailConfirmEdit.setOnFocusChangeListener(this);
    phoneEdit.setOnFocusChangeListener(this);

    phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Done on the phone keyboard, which is the last field, closes the keyboard the same way a
        // background tap does. The method returns true for every action, so the default editor
        // action handling never runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          hideKeyboardAndFocus(context, rootLayout);
        }
        return true;
      }
    });

    //カスタマー情報が渡されている場合はフォームに表示
    if (customerInfoToInflate.size() > 0) fillForm(customerInfoToInflate);

    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //二回押しを防ぐ
        AppUtils.disableViewFor(1000, sendButton);
        hideKeyboardAndClearFocus(context, getView());
        //バリデーションを行い、エラー判定を調べる
        ArrayList<Boolean> isErrorList = new ArrayList<Boolean>();
        // All seven validators run one after another with no early exit, so every invalid field
        // shows its own error at once. Each validator returns true for an error, and
        // contains(true) below checks if any did. Example: only the phone fails, so the list is
        // six falses and one true, and the alert is shown.
        isErrorList.add(validateKanjiSei());
        isErrorList.add(validateKanjiMei());
        isErrorList.add(validateKanaSei());
        isErrorList.add(validateKanaMei());
        isErrorList.add(validateEmail());
        isErrorList.add(validateEmailConfirmation());
        isErrorList.add(validatePhone());
        //エラーがあればエラーメッセージを表示し、なければ確認ページへ
        if (isErrorList.contains(true)) AppUtils.showAlertDialog(context, "", getString(R.string.error_form_validation_general));
        else openConfirmation();
      }
    });

    return rootView;
  }

  //JSON化
  private JSONObject buildCustomerJson() {
    // Field keys are the JSON names that DeliveryAddress is built from in openConfirmation.
    // JSONException is only printed, so a failed put still returns the partly filled object.
    final JSONObject jsonToSend = new JSONObject();
    try {
      jsonToSend.put("shimei_kanji_sei", kanjiSei);
      jsonToSend.put("shimei_kanji_mei", kanjiMei);
      jsonToSend.put("shimei_kana_sei", kanaSei);
      jsonToSend.put("shimei_kana_mei", kanaMei);
      jsonToSend.put("email", email);
      // putOpt skips the entry when the value is null, so denwa_no is left out if phone was never
      // set by a passing validatePhone.
      jsonToSend.putOpt("denwa_no", phone);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonToSend;
  }

  /**
   * Email is copied into both email inputs so the confirmation field's match rule passes without
   * retyping.
   */
  private void fillForm(ArrayList<DeliveryAddress> list) {
    DeliveryAddress da = list.get(0);
    kanjiSeiEdit.setText(da.shimeiKanjiSei);
    kanjiMeiEdit.setText(da.shimeiKanjiMei);
    kanaSeiEdit.setText(da.shimeiKanaSei);
    kanaMeiEdit.setText(da.shimeiKanaMei);
    emailEdit.setText(da.email);
    emailConfirmEdit.setText(da.email);
    phoneEdit.setText(da.denwaNo);
  }

  private void openConfirmation() {
    ArrayList<DeliveryAddress> list = new ArrayList<>();
    // A one-element list, matching the shape this fragment itself reads from
    // KEY_CUSTOMER_INFO_TO_INFLATE, so the confirmation screen can reuse it.
    list.add(new DeliveryAddress(buildCustomerJson()));
    Intent intent = new Intent(getActivity(), ModalActivity.class);
    intent.putExtra("KEY_MODE", 82);
    intent.putExtra("KEY_CUSTOMER_INFO_TO_INFLATE", list);
    intent.putExtra("KEY_REGISTERED_CUSTOMER_INFO", registeredCustomerInfo);
    // The flag is false only when a registered entry exists and its email equals the validated
    // email. Example: registered a@x and entered a@x gives false; an empty registered list or a
    // different address gives true. The registered email must be non-null for equals to be called
    // on it.
    if (registeredCustomerInfo.size() > 0 && registeredCustomerInfo.get(0).email.equals(email)) {
      intent.putExtra("KEY_EMAIL_EDITED_FLAG", false);
    } else {
      intent.putExtra("KEY_EMAIL_EDITED_FLAG", true);
    }
    // CLEAR_TOP makes an existing ModalActivity in the task come to the front, with the activities
    // above it closed, instead of stacking a new copy.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
  }

  //電話番号のバリデーション
  private boolean validatePhone() {
    //初期化
    boolean isError = false;
    // Each call builds a new Validator and rule list, so errors never carry over between calls.
    // The rules are checked against the field's current text.
    Validator v = new Validator(context);
    ValidationRules rules = new ValidationRules();
    // The rule list holds no RequiredRule, unlike the name and email validators.
    rules.add(new PhoneLengthRule(9, 1));
    rules.add(new MaxLengthRule(13, 1));
    rules.add(new PhoneNumberRule());
    v.validate(phoneEdit, rules);
    //バリデーション実行
    List<String> errorStringList = v.getErrors();
    //結果に応じてエラー処理
    if (!errorStringList.isEmpty()) {
      isError = true;
      phoneError.setVisibility(View.VISIBLE);
      // Only the first message from getErrors is shown, even when several rules fail.
      phoneError.setText(errorStringList.get(0));
    } else {
      // INVISIBLE rather than GONE keeps the error line's space, so the layout does not shift when
      // errors appear or clear.
      phoneError.setVisibility(View.INVISIBLE);
      phoneError.setText("");
      // The stored phone changes only on a pass, so a later failing edit leaves the earlier valid
      // value in place.
      phone = phoneEdit.getText().toString();
    }
    // Logs the full error list, empty on a pass, at debug level.
    Log.d("電話番号エラー一覧", errorStringList.toString());
    return isError;
  }

  //メールアドレスのバリデーション
  private boolean validateEmail() {
    //初期化
    boolean isError = false;
    // Same rules as the confirmation field except the match rule. This validator only shows or
    // clears the error and stores no value.
    Validator v = new Validator(context);
    ValidationRules rules = new ValidationRules();
    rules.add(new RequiredRule());
    rules.add(new MaxLengthRule(50, 0));
    rules.add(new EmailFormatRule());
    v.validate(emailEdit, rules);
    //バリデーション実行
    List<String> errorStringList = v.getErrors();
    //結果に応じてエラー処理
    if (!errorStringList.isEmpty()) {
      isError = true;
      emailError.setVisibility(View.VISIBLE);
      emailError.setText(errorStringList.get(0));
    } else {
      emailError.setVisibility(View.INVISIBLE);
      emailError.setText("");
    }
    Log.d("メールエラー一覧", errorStringList.toString());
    return isError;
  }

  //メールアドレス(確認用)のバリデーション
  private boolean validateEmailConfirmation() {
    //初期化
    boolean isError = false;
    Validator v = new Validator(context);
    ValidationRules rules = new ValidationRules();
    rules.add(new RequiredRule());
    rules.add(new MaxLengthRule(50, 0));
    rules.add(new EmailFormatRule());
    // EmailMatchRule takes the primary email field and compares against it. Passing here is what
    // commits email, so a send that succeeds leaves both inputs valid and matching.
    rules.add(new EmailMatchRule(emailEdit));
    v.validate(emailConfirmEdit, rules);
    //バリデーション実行
    List<String> errorStringList = v.getErrors();
    //結果に応じてエラー処理
    if (!errorStringList.isEmpty()) {
      isError = true;
      emailConfirmError.setVisibility(View.VISIBLE);
      emailConfirmError.setText(errorStringList.get(0));
    } else {
      emailConfirmError.setVisibility(View.INVISIBLE);
      emailConfirmError.setText("");
      // The value comes from emailEdit, not from the confirmation field; on a pass the match rule
      // has run, so the two agree.
      email = emailEdit.getText().toString();
    }
    Log.d("確認用メールエラー一覧", errorStringList.toString());
    return isError;
  }

  //メイ(カタカナ)のバリデーション
  private boolean validateKanaMei() {
    //初期化
    boolean isError = false;
    Validator v = new Validator(context);
    ValidationRules rules = new ValidationRules();
    rules.add(new RequiredRule());
    rules.add(new MaxLengthRule(20, 0));
    // The kana fields add KanaRule on top of the required check and the 20-length limit used for
    // the kanji fields.
    rules.add(new KanaRule());
    v.validate(kanaMeiEdit, rules);
    //バリデーション実行
    List<String> errorStringList = v.getErrors();
    //結果に応じてエラー処理
    if (!errorStringList.isEmpty()) {
      isError = true;
      kanaMeiError.setVisibility(View.VISIBLE);
      kanaMeiError.setText(errorStringList.get(0));
    } else {
      kanaMeiError.setVisibility(View.INVISIBLE);
      kanaMeiError.setText("");
      kanaMei = kanaMeiEdit.getText().toString();
    }
    Log.d("メイエラー一覧", errorStringList.toString());
    return isError;
  }

  //セイ(カタカナ)のバリデーション
  private boolean validateKanaSei() {
    //初期化
    boolean isError = false;
    Validator v = new Validator(context);
    ValidationRules rules = new ValidationRules();
    rules.add(new RequiredRule());
    rules.add(new MaxLengthRule(20, 0));
    rules.add(new KanaRule());
    v.validate(kanaSeiEdit, rules);
    //バリデーション実行
    List<String> errorStringList = v.getErrors();
    //結果に応じてエラー処理
    if (!errorStringList.isEmpty()) {
      isError = true;
      kanaSeiError.setVisibility(View.VISIBLE);
      kanaSeiError.setText(errorStringList.get(0));
    } else {
      kanaSeiError.setVisibility(View.INVISIBLE);
      kanaSeiError.setText("");
      kanaSei = kanaSeiEdit.getText().toString();
    }
    Log.d("セイエラー一覧", errorStringList.toString());
    return isError;
  }

  //メイ(漢字)のバリデーション
  private boolean validateKanjiMei() {
    //初期化
    boolean isError = false;
    Validator v = new Validator(context);
    ValidationRules rules = new ValidationRules();
    rules.add(new RequiredRule());
    rules.add(new MaxLengthRule(20, 0));
    v.validate(kanjiMeiEdit, rules);
    //バリデーション実行
    List<String> errorStringList = v.getErrors();
    //結果に応じてエラー処理
    if (!errorStringList.isEmpty()) {
      isError = true;
      kanjiMeiError.setVisibility(View.VISIBLE);
      kanjiMeiError.setText(errorStringList.get(0));
    } else {
      kanjiMeiError.setVisibility(View.INVISIBLE);
      kanjiMeiError.setText("");
      kanjiMei = kanjiMeiEdit.getText().toString();
    }
    Log.d("名エラー一覧", errorStringList.toString());
    return isError;
  }

  //セイ(漢字)のバリデーション
  private boolean validateKanjiSei() {
    //初期化
    boolean isError = false;
    Validator v = new Validator(context);
    ValidationRules rules = new ValidationRules();
    rules.add(new RequiredRule());
    rules.add(new MaxLengthRule(20, 0));
    v.validate(kanjiSeiEdit, rules);
    //バリデーション実行
    List<String> errorStringList = v.getErrors();
    //結果に応じてエラー処理
    if (!errorStringList.isEmpty()) {
      isError = true;
      kanjiSeiError.setVisibility(View.VISIBLE);
      kanjiSeiError.setText(errorStringList.get(0));
    } else {
      kanjiSeiError.setVisibility(View.INVISIBLE);
      kanjiSeiError.setText("");
      kanjiSei = kanjiSeiEdit.getText().toString();
    }
    Log.d("姓エラー一覧", errorStringList.toString());
    return isError;
  }
}
