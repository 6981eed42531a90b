package jp.ne.brinonex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.util.AppUtils;
import app.util.RequestManager;
import stubserver.ApiServer;

/**
 * Base of the job tests: a fresh replacement server per test with api.base pointing at it, the
 * app's singletons reset for the new application, and helpers to follow the app as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer();
        server.start();
        System.setProperty("api.base", server.baseUrl());
        context = RuntimeEnvironment.getApplication();
        for (String[] f : new String[][]{{"app.util.RequestManager", "instance"}, {"app.util.RequestManager", "cachedInstance"},
                {"app.util.DatabaseHelper", "instance"}, {"app.util.ImageCache", "instance"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Cancels the requests still on their way first: Volley would hand their answers to the main
     * looper after this test, where the next test's set-up runs them without an application.
     */
    @After
    public void stopServer() {
        RequestManager.getInstance(context).getRequestQueue().cancelAll(request -> true);
        RequestManager.getCachedInstance(context).getCachedRequestQueue().cancelAll(request -> true);
        server.stop();
    }

    /** Stores a seeded (or server-made) user's uuid and token as the app does after set-up. */
    protected JSONObject signIn(String uuid) throws Exception {
        JSONObject user = server.state().user(uuid);
        AppUtils.saveString(context, "SP_UUID", uuid);
        AppUtils.saveString(context, "SP_ATOKEN", user.getString("token"));
        AppUtils.saveInt(context, "SP_FOR_DISPLAY_USER_ID", user.getInt("id"));
        AppUtils.saveBoolean(context, "SP_SETUP_DONE", true);
        return user;
    }

    protected JSONObject signInDemo() throws Exception {
        return signIn("demo-uuid-0001");
    }

    /** Runs the main looper until the condition holds, while Volley's threads talk to the server. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Becomes true once the app has handled the answer to a request whose URL ends with path. */
    protected AtomicBoolean answered(String path) {
        AtomicBoolean answered = new AtomicBoolean();
        RequestManager.getInstance(context).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().endsWith(path)) answered.set(true);
        });
        return answered;
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    protected ModalActivity modal(int mode, Intent extras) {
        Intent intent = extras == null ? new Intent() : extras;
        intent.setClass(context, ModalActivity.class).putExtra("KEY_MODE", mode);
        return launch(ModalActivity.class, intent);
    }

    /** The next activity the given one started, launched as Android would. */
    protected static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("no activity started from " + from);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return launch(type, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) throw new AssertionError("no view " + activity.getResources().getResourceName(id));
        view.performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
