package jp.ne.brinonex;

import android.app.Application;

import analytics.Analytics;

/**
 * The application: holds what a launch (a notification or a link) asks the app to open, until the
 * screen that serves it reads and clears it.
 */
public class LumineApplication extends Application {
    public String noticeId;
    public String questionnaireId;
    public String browserUrl;
    public boolean historyRequested;
    public boolean staffNoticeRequested;
    public boolean ticketListRequested;
    public String pendingUrl;
    public String staffNoticeId;
    public String pendingThreadId;
    public Analytics analytics = Analytics.getInstance();
}
