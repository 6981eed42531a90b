package jp.ne.brinonex;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.fragment.WelcomeFragment;

/**
 * Set-up before the first use: WelcomeFragment, then the tutorial, the register form and the
 * favourite stores go on in container_activity_register; RegisterStoreFragment finishes it.
 */
public class RegisterActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container_activity_register, new WelcomeFragment()).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is WelcomeFragment's login (mode 46): 200 means the miles were restored and
        // setup is done, so my page opens; 400 (closed) stays on the welcome screen.
        if (requestCode == 1 && resultCode == 200) {
            finish();
        }
    }
}
