/*
 * Handles the consent-status reply for CustomerInfoFragment and opens ModalActivity with extras
 * chosen from the consent flags and from which of the fragment's rows was tapped. The tapped view
 * v is compared by identity with the fragment's layout getters, so it must be one of those exact
 * objects. Status 5031 shows a maintenance dialog whose dismissal repeats the request through
 * ConsentDialogListener; other codes show the server's error text.
 */
package app.fragment;

import android.content.Intent;
import android.view.View;

import app.util.AppUtils;
import app.util.LogUtil;
import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;

class ConsentResponseListener	implements Response.Listener<String>
{
	final CustomerInfoFragment fragment;
	final View v;

	ConsentResponseListener(CustomerInfoFragment fragment, View v)
	{
		this.fragment = fragment;
		this.v = v;
	}

	@Override public void onResponse(String s)
	{

		LogUtil.logDebug("volleySuccess", "URL=https://members.example/api/payment_user/consent_status");
		LogUtil.logDebug("response", s);

		// The progress dialog is closed before parsing, so it closes on every status code and also
		// when parsing fails.
		if (fragment.getProgressDialog() != null && fragment.getProgressDialog().isShowing()) {
			fragment.getProgressDialog().dismiss();
		}

		try {
			//読み込みに成功しても、通信自体は成功しているので、
			//statusCodeで正しく処理が実行されているか確認する
			JSONObject jsonObject = new JSONObject(s);
			int statusCode = jsonObject.getJSONObject("return_info").getInt("status_code");
			switch (statusCode) {
				case 2000:
					JSONObject appPaymentUserMaster = jsonObject.getJSONObject("app_payment_user_master");

					// optBoolean yields false when a flag is missing, so an absent flag counts as
					// not consented.
					boolean certifiedFirstTime = appPaymentUserMaster.optBoolean("certified_first_time");
					boolean certifiedAfterUpdate = appPaymentUserMaster.optBoolean("certified_after_update");

					// With isModeOff() false and isModeOn() true, the test below reduces to
					// certifiedFirstTime && certifiedAfterUpdate; for example true and false makes
					// the inner clause false || false, so mode is off.
					boolean mode;

					/*
					certified_first_time と certified_after_update がともに true なら同意ON(true)
					それ以外は同意OFF(false)
					 */

					//同意ON
					if(certifiedFirstTime != fragment.isModeOff() &&
							(certifiedFirstTime != fragment.isModeOn() || certifiedAfterUpdate != fragment.isModeOff())){
						mode = fragment.isModeOn();
					} else { //同意OFF
						mode = fragment.isModeOff();
					}

					Intent i = new Intent(fragment.getCurrentContext(), ModalActivity.class);

					//同意OFF
					if (mode == fragment.isModeOff()) {

						// If v matches none of the three rows, only KEY_MODE is set and no next
						// page id is added.
						i.putExtra("KEY_MODE", 84);

						if (v == fragment.getInquiryLayout()) {
							i.putExtra("KEY_NEXT_TRANSITION_PAGE_ID", 83);
						} else if (v == fragment.getCreditCardLayout()) {
							i.putExtra("KEY_NEXT_TRANSITION_PAGE_ID", 100);
						} else if (v == fragment.getDeliveryLayout()) {
							i.putExtra("KEY_NEXT_TRANSITION_PAGE_ID", 90);
						}

						fragment.startActivity(i);
						fragment.getActivity().overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);

					} else {
						// Here KEY_MODE itself carries the per-row value, and the credit card row
						// also adds KEY_EXIT_ANIMATION 2.
						if (v == fragment.getInquiryLayout()) {
							i.putExtra("KEY_MODE", 83);
						} else if (v == fragment.getCreditCardLayout()) {
							i.putExtra("KEY_MODE", 100);
							i.putExtra("KEY_EXIT_ANIMATION", 2);
						} else if (v == fragment.getDeliveryLayout()) {
							i.putExtra("KEY_MODE", 90);
						}

						fragment.startActivity(i);
						fragment.getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
					}

					break;
				case 5031:
					String url = (String) jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");

					this.fragment.displayMaintenanceDialog(url, new ConsentDialogListener(this));
					break;
				// A missing display_error, title or message throws JSONException and ends in the
				// network error below instead.
				default:
					LogUtil.logDebug("statusCode", String.valueOf(statusCode));
					String title = (String) jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
					String message = (String) jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");

					AppUtils.showAlertDialog(fragment.getCurrentContext(), title, message);
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			AppUtils.showNetworkError(fragment.getCurrentContext());
		}
	}
}
