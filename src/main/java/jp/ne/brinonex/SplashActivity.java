package jp.ne.brinonex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. A launch that asks for a screen (as a notification or a link does) carries the
 * request in its extras; it is handed to LumineApplication, whose screens serve and clear it. Then
 * TopActivity opens.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LumineApplication app = (LumineApplication) getApplication();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            app.noticeId = extras.getString("KEY_NOTICE_ID", app.noticeId);
            app.questionnaireId = extras.getString("KEY_QUESTIONNAIRE_ID", app.questionnaireId);
            app.browserUrl = extras.getString("KEY_BROWSER_URL", app.browserUrl);
            app.historyRequested |= extras.getBoolean("KEY_HISTORY_REQUESTED");
            app.staffNoticeRequested |= extras.getBoolean("KEY_STAFF_NOTICE_REQUESTED");
            app.ticketListRequested |= extras.getBoolean("KEY_TICKET_LIST_REQUESTED");
            app.pendingUrl = extras.getString("KEY_PENDING_URL", app.pendingUrl);
            app.pendingThreadId = extras.getString("KEY_THREAD_ID", app.pendingThreadId);
        }
        startActivity(new Intent(this, TopActivity.class));
        finish();
    }
}
