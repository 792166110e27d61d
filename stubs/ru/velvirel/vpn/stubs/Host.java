// Stand-in for what Android does around the app, on Robolectric: it delivers the services that
// the app starts (and destroys one that stopped itself), answers the VPN consent screen as a user
// who taps OK, keeps the activities that the app opens, waits for the app's worker threads and
// reads what the screen shows. The start and the tests drive the app through it.
package ru.velvirel.vpn.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import ru.velvirel.vpn.MainActivity;
import ru.velvirel.vpn.StandaloneVpnService;

public final class Host {
    private static final long BUSY_LIMIT_MS = 40_000L;

    public final ActivityController<MainActivity> screen;
    /** The activities that the app opened, the VPN consent screen included, in order. */
    public final List<Intent> opened = new ArrayList<>();
    /** Whether the user taps OK on Android's VPN consent screen. */
    public boolean grantsVpn = true;
    private ServiceController<StandaloneVpnService> service;
    private int startId;

    private Host(ActivityController<MainActivity> screen) {
        this.screen = screen;
    }

    /** Opens the launcher activity as Android does when the app's icon is tapped. */
    public static Host launch() {
        SoftwareAndroidKeyStore.install();
        Host host = new Host(Robolectric.buildActivity(MainActivity.class).setup());
        host.settle();
        return host;
    }

    public MainActivity activity() {
        return screen.get();
    }

    /** The running VPN service, or null when none runs. */
    public StandaloneVpnService service() {
        return service == null ? null : service.get();
    }

    /** Runs the main looper, started services and consent answers until the app is idle. */
    public void settle() {
        long deadline = System.currentTimeMillis() + BUSY_LIMIT_MS;
        Application application = RuntimeEnvironment.getApplication();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = false;
            Intent started;
            while ((started = shadowOf(application).getNextStartedService()) != null) {
                deliver(started);
                moved = true;
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                moved = true;
            }
            moved |= answerActivities();
            if (!moved && !busy()) {
                shadowOf(Looper.getMainLooper()).idle();
                // A worker that ended just now may have left work for this last pass.
                if (!busy() && !answerActivities() && shadowOf(application).peekNextStartedService() == null) return;
            }
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the app is still busy");
            try {
                Thread.sleep(20L);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /** Taps the first view whose text is exactly this, then waits for the app. */
    public void tap(String text) {
        View view = find(text, false);
        if (view == null) throw new AssertionError("no «" + text + "» on the screen: " + texts());
        view.performClick();
        settle();
    }

    /** Types a value into the field with this hint. */
    public void type(String hint, String value) {
        View view = find(hint, true);
        if (view == null) throw new AssertionError("no field «" + hint + "» on the screen: " + texts());
        ((EditText) view).setText(value);
    }

    /** Every text on the screen in order, with each empty field's hint in brackets. */
    public List<String> texts() {
        List<String> result = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), result);
        return result;
    }

    public boolean shows(String part) {
        for (String text : texts()) {
            if (text.contains(part)) return true;
        }
        return false;
    }

    private void deliver(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(StandaloneVpnService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private boolean answerActivities() {
        ShadowActivity activity = shadowOf((Activity) activity());
        boolean moved = false;
        ShadowActivity.IntentForResult forResult;
        while ((forResult = activity.getNextStartedActivityForResult()) != null) {
            // The only screen the app waits on is Android's VPN consent.
            if (grantsVpn) ShadowVpnService.setPrepareResult(null);
            activity.receiveResult(forResult.intent, grantsVpn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            moved = true;
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            opened.add(intent);
            moved = true;
        }
        return moved;
    }

    private static boolean busy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (thread.isAlive() && (name.equals("velvirel-call") || name.equals("velvirel-core")
                    || name.equals("velvirel-starter"))) {
                return true;
            }
        }
        return false;
    }

    private View find(String text, boolean field) {
        List<View> views = new ArrayList<>();
        all(activity().getWindow().getDecorView(), views);
        for (View view : views) {
            if (!view.isShown() || !(view instanceof TextView) || field != (view instanceof EditText)) continue;
            CharSequence value = field ? ((TextView) view).getHint() : ((TextView) view).getText();
            if (value != null && text.contentEquals(value)) return view;
        }
        return null;
    }

    private static void all(View view, List<View> out) {
        out.add(view);
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) all(group.getChildAt(i), out);
    }

    private static void collect(View root, List<String> out) {
        List<View> views = new ArrayList<>();
        all(root, views);
        for (View view : views) {
            if (!(view instanceof TextView) || !view.isShown()) continue;
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                out.add(text.getText().toString());
            } else if (view instanceof EditText && text.getHint() != null) {
                out.add("[" + text.getHint() + "]");
            }
        }
    }
}
