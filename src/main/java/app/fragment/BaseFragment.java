/*
 * Shared base for the app's fragments. It offers helpers to pop the parent fragment manager's back
 * stack, to hide the soft keyboard while moving or dropping focus, and to show the maintenance
 * dialog. Its onCreate, onResume and onPause overrides log each lifecycle step with the concrete
 * subclass's simple name. Subclasses that override these callbacks keep the logging only if they
 * call super.
 */
package app.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import app.dialog.DialogHelper;
import app.util.LogUtil;

public abstract class BaseFragment extends Fragment {

    /**
     * 画面遷移（戻る）
     */
    protected void navigateBack() {
        // The pop is queued on the manager that added this fragment rather than run at once, so
        // the fragment is still present right after this call returns.
        getParentFragmentManager().popBackStack();
    }

    /**
     * v must be non-null here, unlike in hideKeyboardAndClearFocus; its window token picks the
     * window whose keyboard is hidden, and focus then moves to v itself.
     */
    protected void hideKeyboardAndFocus(final Context context, final View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        v.requestFocus();
    }

    protected void hideKeyboardAndClearFocus(final Context context, final View v) {
        // A null view is ignored, so no keyboard is hidden and no focus changes.
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            v.clearFocus();
        }
    }

    protected void displayMaintenanceDialog(String url, DialogHelper.DismissListener l) {
        Log.d("wbDialogFragment", "displayMaintenanceDialog url:" + url);
        DialogHelper dialog = DialogHelper.newInstance(url);
        // The dialog is shown only when one was created and the fragment is still added.
        // Otherwise the listener is never called.
        if (dialog != null && isAdded()) {
            dialog.setDismissListener(l);
            // Every caller adds the dialog under the same fixed tag on the parent fragment
            // manager.
            dialog.show(getParentFragmentManager(), "MaintenanceDialogFragment");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSimpleName reports the concrete subclass, so for example a ShoppingFragment logs its
        // own name here rather than BaseFragment.
        LogUtil.logDebug("onCreate", this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.logDebug("onResume", this.getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.logDebug("onPause", this.getClass().getSimpleName());
    }
}
