/*
 * Restores an account from a displayed user ID and PIN, and opens either of two other recovery
 * screens. onCreateView inflates the form, fills the notice texts and wires the buttons. After
 * confirmation, the recovery button calls addInfo when the SP_SETUP_DONE preference is unset, or
 * updateAccount directly otherwise. addInfo stores the uuid and token it receives, then chains
 * into updateAccount; on success updateAccount marks setup done, stores new credentials and
 * finishes the activity. Each success path calls fetchUserInfo after saving credentials, and every
 * request flow shares the progressDialog field, which onPause also closes.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import analytics.Analytics;

import app.dialog.DialogHelper.DismissListener;

import java.util.HashMap;
import java.util.Map;

import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.Category;
import app.util.DeviceType;
import app.util.LogUtil;
import app.util.RequestManager;
import app.util.Screen;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

public class MileRecoveryFragment extends BaseFragment {

	/**
	 * Read only when the user confirms recovery, so their text is taken at that moment rather than
	 * when the button was first tapped.
	 */
	private EditText idField, pinField;

	/**
	 * Kept as a field because setupNoticeLinks, run from onResume, looks up a view inside it after
	 * onCreateView has returned.
	 */
	private View rootView;

	/**
	 * Set in onCreateView and used by every request and dialog below, so none of them may run
	 * before the view has been created.
	 */
	private Context context;

	/**
	 * Shared by addInfo, updateAccount and onPause, so a dialog shown by one flow can be reused or
	 * dismissed by another.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		context = getActivity();

		rootView = inflater.inflate(R.layout.fragment_mile_recovery, container, false);

		// getArguments() must be non-null here or this throws; a bundle without the key yields
		// false, which shows the link notice below.
		final boolean isTutorial = getArguments().getBoolean("KEY_IS_TUTORIAL_PROCESS"); // チュートリアル時はtrue

		// The screen label depends on SP_SETUP_DONE: "title" before setup has finished,
		// "mile_recovery" afterwards.
		AppUtils.trackContentSelect(context, (!AppUtils.getBooleanPref(context, "SP_SETUP_DONE", false)) ? "title" : "mile_recovery", "screen", null);

		// get root layout
		final LinearLayout rootLayoutForm = rootView.findViewById(R.id.root_layout_form);
		// Returning true consumes every touch on the form background, so nothing behind it
		// receives the event.
		rootLayoutForm.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				hideKeyboardAndFocus(context, rootLayoutForm);
				return true;
			}
		});

		// Must follow the inflate above, because setRecoveryNotices looks up its views through
		// rootView.
		setRecoveryNotices();

		if( !isTutorial ) {

			LinearLayout dialogLinkNotice = rootView.findViewById(R.id.layout_link_notice);
			dialogLinkNotice.setVisibility(View.VISIBLE);
		}

		final ImageView closeButton = rootView.findViewById(R.id.button_close);

		idField = rootView.findViewById(R.id.edittext_id);
		pinField = rootView.findViewById(R.id.edittext_pin);

		final TextView recoveryButton = rootView.findViewById(R.id.button_recovery);
		final TextView creditCardButton = rootView.findViewById(R.id.button_credit_card);
		final TextView ilumineIdButton = rootView.findViewById(R.id.button_ilumine_id);

		// Letting the root take focus in touch mode gives focus somewhere to go when it leaves the
		// input fields.
		rootView.setFocusableInTouchMode(true);
		// This listener returns false, so unlike the form listener it lets the touch continue to
		// other handlers.
		rootView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboardAndFocus(context, rootView);
				return false;
			}
		});

		pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Every editor action is consumed by the true below, but only DONE hides the
				// keyboard; other actions are simply swallowed.
				switch (actionId) {
					case EditorInfo.IME_ACTION_DONE:
						hideKeyboardAndFocus(context, rootView);
						break;
				}

				return true;
			}
		});

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboardAndClearFocus(context, getView());
				// Result code 400 separates a plain close from the 200 set after a successful
				// recovery.
				getActivity().setResult(400, null);
				getActivity().finish();
				// Called after finish so the exit uses the slide-down animation and no enter
				// animation.
				getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
			}
		});

		recoveryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				hideKeyboardAndFocus(context, rootView);

				// The button is handed to AppUtils.disableViewFor with 1000 milliseconds, limiting
				// repeated taps that would stack confirmation dialogs.
				AppUtils.disableViewFor(1000L, recoveryButton);

				// Read once per tap and captured by the dialog callback, so the choice between
				// addInfo and updateAccount uses the value from before the dialog opened.
				final boolean setupDone = AppUtils.getBooleanPref(context, "SP_SETUP_DONE", false);

				// Event label differs with setup state: "000_restore_send_tap" before setup,
				// "006_mile_restore" after.
				AppUtils.trackContentSelect(context, (!setupDone) ? "title" : "mile_recovery", "tap", (!setupDone) ? "000_restore_send_tap" : "006_mile_restore" );

				// Confirm alert dialog
				TextView messageText = new TextView(context);
				messageText.setText("復元注意事項をすべて確認の上、\nアカウントを復元しますか？");
				messageText.setPadding(30, 80, 30, 80);
				messageText.setGravity(Gravity.CENTER);

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setView(messageText);
				builder.setCancelable(true);
				builder.setPositiveButton("復元する", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						String idVal = idField.getText().toString();
						// Removes every whitespace character from the ID, for example "1234 5678"
						// becomes "12345678"; the PIN below is sent exactly as typed.
						idVal = idVal.replaceAll("\\s", "");
						String pinVal = pinField.getText().toString();

						// Before setup, the device has no stored uuid or token yet, so addInfo
						// obtains them and then calls updateAccount itself.
						if( !setupDone ) {

							addInfo(idVal, pinVal);

						} else {

							updateAccount(idVal, pinVal);
						}

					}
				});

				builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog  dialog = builder.create();
				dialog.show();
			}
		});

		creditCardButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				hideKeyboardAndClearFocus(context, getView());

				// Disabled while the transaction is built and committed, then enabled again at the
				// end of the same handler.
				creditCardButton.setClickable(false);
				creditCardButton.setEnabled(false);

				CreditCardRecoveryFragment creditCardRecoveryFragment = new CreditCardRecoveryFragment();

				FragmentTransaction ft = getParentFragmentManager().beginTransaction();
				// The four animations are enter, exit, pop-enter and pop-exit, so popping the back
				// stack slides the new screen down.
				ft.setCustomAnimations(R.anim.activity_slide_up_in, 0, 0, R.anim.activity_slide_down_out);
				ft.replace(R.id.container_activity_modal, creditCardRecoveryFragment);
				// Adding to the back stack lets Back return to this recovery form instead of
				// leaving the container.
				ft.addToBackStack(null);
				ft.commit();

				creditCardButton.setEnabled(true);
				creditCardButton.setClickable(true);
			}
		});

		ilumineIdButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				hideKeyboardAndClearFocus(context, getView());

				ilumineIdButton.setClickable(false);
				ilumineIdButton.setEnabled(false);

				// Follows the same replace-and-back-stack sequence as the credit card button, with
				// a different target fragment.
				MileRecoveryFragment2 mileRecoveryFragment2 = new MileRecoveryFragment2();

				FragmentTransaction ft = getParentFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.activity_slide_up_in, 0, 0, R.anim.activity_slide_down_out);
				ft.replace(R.id.container_activity_modal, mileRecoveryFragment2);
				ft.addToBackStack(null);
				ft.commit();

				ilumineIdButton.setEnabled(true);
				ilumineIdButton.setClickable(true);
			}
		});

		return rootView;
	}

	/**
	 * Sends the ID and PIN with the stored uuid and access token; on success it saves new
	 * credentials and ends the activity with result 200.
	 */
	private void updateAccount(final String idVal, final String pinVal) {

		// Progress dialog
		if( progressDialog == null || !progressDialog.isShowing() ) {

			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("読み込み中…");
			progressDialog.show();
		}

		final Map<String, String> headers = new HashMap<String, String>();

		headers.put("x-uuid", AppUtils.getUuid(context));
		headers.put("x-access-token", AppUtils.getAccessToken(context));

		// Create JSONData
		final JSONObject jsonRequest = new JSONObject();

		// If building the JSON fails, the trace is printed and the request still goes out with
		// whatever fields were added.
		try {

			// App input info
			final JSONObject appInputInfo = new JSONObject();

			appInputInfo.put("gamen_id", Screen.GAMEN_ID_PIN_FUKUGEN.getValue());

			jsonRequest.put("app_input_info", appInputInfo);

			// User master
			final JSONObject userMaster = new JSONObject();

			userMaster.put("for_display_user_id", idVal);

			userMaster.put("pin_cd", pinVal);

			jsonRequest.put("user_master", userMaster);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Method value 1 is Volley's POST; the JSON travels as a single form field named "data"
		// through getParams.
		final StringRequest apiRequest = new StringRequest(1, "https://api.shop.example/user/update_account2",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						LogUtil.logDebug("volleySuccess", "URL=https://api.shop.example/user/update_account2");

						// Dismissed before parsing, so every outcome below, including a retry,
						// starts without a visible progress dialog.
						if( progressDialog != null && progressDialog.isShowing() ) {

							progressDialog.dismiss();
						}

						try {

							final JSONObject jsonResponse = new JSONObject(response);

							// A missing return_info or status_code throws JSONException, which
							// ends in the network error dialog in the catch.
							final int statusCode = jsonResponse.getJSONObject("return_info").getInt("status_code");

							if (statusCode == 2000) {

								// The flag is set before the credentials are read, so it stays
								// true even if reading uuid or token then throws.
								AppUtils.saveBoolean(context, "SP_SETUP_DONE", true);

								final String uuid = jsonResponse.getJSONObject("user_master").getString("uuid");
								final String deviceAccessToken = jsonResponse.getJSONObject("user_master").getString("device_access_token");

								AppUtils.saveString(context, "SP_UUID", uuid);
								AppUtils.saveString(context, "SP_ATOKEN", deviceAccessToken);

								// Called after the new uuid and token are saved, so the headers it
								// builds are read after this save.
								fetchUserInfo();

								Analytics.getInstance().setUserProperty("user_uuid", uuid);

								// Resets one timestamp key per index from 0 through the category
								// count inclusive; with three categories it writes keys 0, 1, 2
								// and 3.
								for( int i = 0; i <= Category.values().length; i++ ) {

									final String keyName = "SP_LAST_TIME_ARTICLE_LIST" + i;

									AppUtils.saveLong(context, keyName, 0L);
								}

								// テキストビューでメッセージを設定する
								TextView messageText = new TextView(context);
								messageText.setText("マイルを復元しました。");
								messageText.setPadding(30, 80, 30, 80);
								messageText.setGravity(Gravity.CENTER);

								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								// Not cancelable, so the activity can only be left through OK,
								// which sets result 200.
								builder.setCancelable(false);
								builder.setView(messageText);
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										dialog.dismiss();
										getActivity().setResult(200, null);
										getActivity().finish();
										getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
									}
								});
								AlertDialog dialog = builder.create();
								dialog.show();

							} else if (statusCode == 5031) {

								String url = jsonResponse.getJSONObject("return_info").getJSONObject("display_error").getString("url");
								// Dismissing the dialog resends the same ID and PIN, so each reply
								// with 5031 shows the dialog and retries again.
								displayMaintenanceDialog(url, new DismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										updateAccount(idVal, pinVal);

									}
								});

							}else {

								LogUtil.logDebug("statusCode", String.valueOf(statusCode));

								// Any other status must carry display_error with title and
								// message; if either is missing, the catch shows the network error
								// dialog instead.
								final String title = jsonResponse.getJSONObject("return_info").getJSONObject("display_error").getString("title");
								final String message = jsonResponse.getJSONObject("return_info").getJSONObject("display_error").getString("message");

								AppUtils.showAlertDialog(context, title, message);
							}

						} catch (JSONException e) {
							e.printStackTrace();

							AppUtils.showNetworkError(context);
						}

					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {

				LogUtil.logDebug("volleyError", "URL=https://api.shop.example/user/update_account2");

				AppUtils.showNetworkError(context);

				// The network error dialog is requested before the progress dialog is dismissed,
				// the reverse of the order in onResponse.
				if( progressDialog != null && progressDialog.isShowing() ) {

					progressDialog.dismiss();
				}
			}
		}) {

			// Volley's default headers come first and the uuid and token entries go on top, so the
			// custom values win on a key clash.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {

				final Map<String, String> headerParams = new HashMap<String, String>();
				headerParams.putAll(super.getHeaders());
				headerParams.putAll(headers);
				return headerParams;
			}

			@Override
			protected Map<String, String> getParams() {

				final Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("data", jsonRequest.toString());
				return requestParams;
			}
		};

		RequestManager.getInstance(context).addRequest(apiRequest);
	}

	/**
	 * Registers the device without credentials, stores the uuid and token it returns, then calls
	 * updateAccount with the same ID and PIN.
	 */
	private void addInfo(final String idVal, final String pinVal) {

		// Progress dialog
		if( progressDialog == null || !progressDialog.isShowing() ) {

			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("読み込み中…");
			progressDialog.show();
		}

		// Left empty on purpose: the device has no credentials yet, so the merged headers are just
		// Volley's defaults.
		final Map<String, String> headers = new HashMap<String, String>();

		// Create JSONData
		final JSONObject jsonRequest = new JSONObject();

		try {

			final JSONObject userMasterReq = new JSONObject();

			// A literal 1, while fetchUserInfo uses DeviceType.DEVICE_ANDROID for the same field.
			userMasterReq.put("device_type", 1);

			jsonRequest.put("user_master", userMasterReq);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringRequest apiRequest = new StringRequest(1, "https://api.shop.example/user/add_info",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						LogUtil.logDebug("volleySuccess", "URL=https://api.shop.example/user/add_info");

						try {

							final JSONObject jsonResponse = new JSONObject(response);

							final int statusCode = jsonResponse.getJSONObject("return_info").getInt("status_code");

							// On success the progress dialog stays up, because updateAccount
							// reuses it and dismisses it when its own reply arrives.
							if (statusCode == 2000) {

								final String uuid = jsonResponse.getJSONObject("user_master").getString("uuid");
								final String deviceAccessToken = jsonResponse.getJSONObject("user_master").getString("device_access_token");

								// Saves uuid & device access token in shared preference
								AppUtils.saveString(context, "SP_UUID", uuid);
								AppUtils.saveString(context, "SP_ATOKEN", deviceAccessToken);

								fetchUserInfo();

								updateAccount(idVal, pinVal);

							} else if (statusCode == 5031) {

								String url = jsonResponse.getJSONObject("return_info").getJSONObject("display_error").getString("url");
								// Unlike updateAccount, the progress dialog is not dismissed here,
								// so the retry on dismiss finds it showing and keeps using it.
								displayMaintenanceDialog(url, new DismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {

										addInfo(idVal,pinVal);
									}
								});

							}else {

								LogUtil.logDebug("statusCode", String.valueOf(statusCode));

								final String title = jsonResponse.getJSONObject("return_info").getJSONObject("display_error").getString("title");
								final String message = jsonResponse.getJSONObject("return_info").getJSONObject("display_error").getString("message");

								AppUtils.showAlertDialog(context, title, message);

								// Only the failure paths close the dialog, since no further
								// request follows them.
								if( progressDialog != null && progressDialog.isShowing() ) {

									progressDialog.dismiss();
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();

							AppUtils.showNetworkError(context);

							if( progressDialog != null && progressDialog.isShowing() ) {

								progressDialog.dismiss();
							}
						}

					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {

				LogUtil.logDebug("volleyError", "URL=https://api.shop.example/user/add_info");

				AppUtils.showNetworkError(context);

				if( progressDialog != null && progressDialog.isShowing() ) {

					progressDialog.dismiss();
				}
			}
		}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {

				final Map<String, String> headerParams = new HashMap<String, String>();
				headerParams.putAll(super.getHeaders());
				headerParams.putAll(headers);
				return headerParams;
			}

			@Override
			protected Map<String, String> getParams() {

				final Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("data", jsonRequest.toString());
				return requestParams;
			}
		};

		RequestManager.getInstance(context).addRequest(apiRequest);
	}

	/**
	 * Fetches the stored user's profile and saves for_display_user_id; it never touches the
	 * progress dialog, so it can run alongside the other flows.
	 */
	private void fetchUserInfo() {

		// Headers
		final Map<String, String> headers = new HashMap<String, String>();

		headers.put("x-uuid", AppUtils.getUuid(context));
		headers.put("x-access-token", AppUtils.getAccessToken(context));

		// Create JSONData
		final JSONObject jsonRequest = new JSONObject();

		try {

			final JSONObject paramRequest = new JSONObject();

			paramRequest.put("device_type", DeviceType.DEVICE_ANDROID.getValue());
			// Sends the installed version name together with the device type in the user_master
			// object.
			paramRequest.put("app_version", AppUtils.getAppVersionName(context));

			jsonRequest.put("user_master", paramRequest);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringRequest apiRequest = new StringRequest(1, "https://api.shop.example/user/info2",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						LogUtil.logDebug("volleySuccess", "URL=https://api.shop.example/user/info2");
						LogUtil.logDebug("response", response);

						try {

							final JSONObject jsonResponse = new JSONObject(response);

							final int statusCode = jsonResponse.getJSONObject("return_info").getInt( "status_code");

							if (statusCode == 2000) {

								// Gets for_display_user_id from response
								final int forDisplayUserId = jsonResponse.getJSONObject("user_master").optInt("for_display_user_id");

								// Saves data in shared preference
								AppUtils.saveInt(context, "SP_FOR_DISPLAY_USER_ID", forDisplayUserId);

							} else if (statusCode == 5031) {

								String url = jsonResponse.getJSONObject("return_info").getJSONObject("display_error").getString("url");
								displayMaintenanceDialog(url, new DismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {

										// No retry here: dismissing selects the My Page tab when
										// the host is TopActivity, and does nothing otherwise.
										if (getActivity() instanceof TopActivity) {
											((TopActivity) getActivity()).selectMypageTab();
										}
									}
								});

							}else {

								LogUtil.logDebug("statusCode", String.valueOf(statusCode));

								final String title = jsonResponse.getJSONObject("return_info").getJSONObject("display_error").getString("title");
								final String message = jsonResponse.getJSONObject("return_info").getJSONObject("display_error").getString("message");

								AppUtils.showAlertDialog(context, title, message);
							}

						} catch (JSONException e) {
							e.printStackTrace();

							AppUtils.showNetworkError(context);
						}

					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {

				LogUtil.logDebug("volleyError", "URL=https://api.shop.example/user/info2");

				// Only a message is shown on failure; SP_FOR_DISPLAY_USER_ID keeps its previous
				// value.
				AppUtils.showNetworkError(context);
			}
		}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {

				final Map<String, String> headerParams = new HashMap<String, String>();
				headerParams.putAll(super.getHeaders());
				headerParams.putAll(headers);
				return headerParams;
			}

			@Override
			protected Map<String, String> getParams() {

				final Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("data", jsonRequest.toString());
				return requestParams;
			}
		};

		RequestManager.getInstance(context).addRequest(apiRequest);
	}

    @Override
    public void onPause() {
        // Any progress dialog still showing from a pending request is closed before super.onPause runs.
        if( progressDialog != null && progressDialog.isShowing() ) {

            progressDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt on every resume, not just once in onCreateView.
        setupNoticeLinks();
    }

    /**
     * Turns a phrase inside the fourth notice into a link, and lets that text handle taps only
     * when a particular browser package is both installed and enabled.
     */
    private void setupNoticeLinks() {

        // Get details notice text view & set text
        TextView noticeTV = rootView.findViewById(R.id.text_mile_recovery_notice4);
        // toString drops any existing spans, so each onResume call rebuilds the link from plain text
        // instead of layering links.
        String details = noticeTV.getText().toString();

        // Link idLinks
        Map<String, String> idLinks = new HashMap<String, String>();
        // The key is the text to find inside the notice, and the value is the address opened when
        // it is tapped.
        idLinks.put("こちら", "https://www.shop.example/faq.html#faq01");

        CharSequence details_link = AppUtils.createClickableText(context, details, idLinks);
        noticeTV.setText(details_link);

        // setMovementMethod here depending on installed browser
        noticeTV.setMovementMethod( AppUtils.isAppInstalled(context, "com.android.chrome") == true && AppUtils.isAppEnabled(context, "com.android.chrome") == true ? LinkMovementMethod.getInstance() : null );

    }

    /**
     * Fills notices 1, 2, 3 and 5 with bulleted text; notice 4 is handled by setupNoticeLinks, and
     * rootView must already be inflated.
     */
    public void setRecoveryNotices() {

        TextView dialogText1 = rootView.findViewById(R.id.text_mile_recovery_notice1);
        TextView dialogText2 = rootView.findViewById(R.id.text_mile_recovery_notice2);
        TextView dialogText3 = rootView.findViewById(R.id.text_mile_recovery_notice3);
        TextView dialogText5 = rootView.findViewById(R.id.text_mile_recovery_notice5);

        // On API 28 and above, AppUtils.createBulletText formats the bullet; older versions get a
        // plain "・" prefix on the string instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            dialogText1.setText( AppUtils.createBulletText(context, getString(R.string.mile_recovery_notice1)));
            dialogText2.setText( AppUtils.createBulletText(context, getString(R.string.mile_recovery_notice2)));
            dialogText3.setText( AppUtils.createBulletText(context, getString(R.string.mile_recovery_notice3)));
            dialogText5.setText( AppUtils.createBulletText(context, getString(R.string.mile_recovery_notice5)));

        } else {

            dialogText1.setText( "・" + getString(R.string.mile_recovery_notice1) );
            dialogText2.setText( "・" + getString(R.string.mile_recovery_notice2) );
            dialogText3.setText( "・" + getString(R.string.mile_recovery_notice3) );
            dialogText5.setText( "・" + getString(R.string.mile_recovery_notice5) );

        }

    }
}
