/*
 * Builds an alert that sends the user to this app's page in the system settings. The request code
 * given to the constructor is kept in the fragment arguments and read back in onCreateDialog. It
 * is then used when that settings page is started for result. The negative button only dismisses
 * the alert.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import jp.ne.brinonex.R;

/**
 * 外部ストレージへのアクセスが許可されていない場合に、アプリの設定画面へ案内するダイアログ
 */
public class StoragePermissionDialog extends DialogFragment {

    private int requestCode;

    /**
     * The framework recreates fragments through this empty constructor; the saved arguments,
     * request code included, are restored with the fragment.
     */
    public StoragePermissionDialog() {
    }

    public StoragePermissionDialog(int requestCode) {
        // The request code goes in the arguments rather than a field, so it survives the fragment
        // being recreated.
        Bundle args = new Bundle();
        args.putInt("KEY_REQUEST_CODE", requestCode);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must hold KEY_REQUEST_CODE, which the one-argument constructor sets.
        requestCode = getArguments().getInt("KEY_REQUEST_CODE");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.storage_permission_title);
        builder.setMessage(R.string.storage_permission_message);

        // 設定画面を開く
        builder.setPositiveButton(R.string.storage_permission_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A package: URI carrying this app's package name selects this app's own page.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getActivity().getPackageName()));
                // The page is started from the activity, so the activity's onActivityResult
                // receives this request code when the user returns.
                getActivity().startActivityForResult(intent, requestCode);
            }
        });

        builder.setNegativeButton(R.string.storage_permission_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
