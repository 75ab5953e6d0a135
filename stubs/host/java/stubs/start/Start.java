// Stand-in for a device starting the app (the start command's runner): Robolectric creates the
// application from the manifest and the launcher activity as a launcher would, the host parts come
// from Device, the main looper runs for the given time and each change of the screen is printed.
// It asserts nothing and drives no job; a person links the shown pin through the stand-in server.
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/** Usage: Start [--tv] [--seconds N] [--dot-port P] */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {stubs.vpn.ShadowVpnBuilder.class, stubs.vpn.ShadowTunParcelFileDescriptor.class,
        stubs.vpn.ShadowHostLocalSocket.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Start {
    // Runs start() as a JUnit test under Robolectric: main turns the flags into system properties
    // that start() reads, prints failure traces and exits with 0 even on failure. start() launches
    // the phone or TV launcher activity, then polls until the seconds pass (600 by default),
    // printing the screen and latest toast on change.
    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--tv" -> System.setProperty("start.tv", "true");
                case "--seconds" -> System.setProperty("start.seconds", args[++i]);
                case "--dot-port" -> System.setProperty("start.dotPort", args[++i]);
                default -> throw new IllegalArgumentException("usage: Start [--tv] [--seconds N] [--dot-port P]");
            }
        }
        for (Failure failure : new JUnitCore().run(Start.class).getFailures()) System.out.println(failure.getTrace());
        System.exit(0);
    }

    @Test
    public void start() throws Exception {
        boolean tv = Boolean.getBoolean("start.tv");
        Device.pointDotAt(Integer.getInteger("start.dotPort", 8853));
        Device.setTv(tv);
        Device.installKeyStore();
        // The application named in the manifest, created and started by Robolectric
        Application app = RuntimeEnvironment.getApplication();
        Device.installVpn();
        Device.connectWifi(app);
        Intent launch = tv ? app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName())
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        String shown = "";
        int toasts = 0;
        long start = System.currentTimeMillis();
        for (long end = start + Long.getLong("start.seconds", 600) * 1000; System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            // The looper advances 100 ms per 100 ms slept, and callbacks and services run only
            // between steps, so a requested service starts up to a step later than on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Device.notifyNetworkCallbacks(app);
            Device.runRequestedServices(app);
            String screen = screen(activity);
            if (!screen.equals(shown)) {
                System.out.printf("--- %.1f s: %s", (System.currentTimeMillis() - start) / 1000.0, screen);
                shown = screen;
            }
            if (toasts != ShadowToast.shownToastCount()) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("--- toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /** The current destination's name, then its visible view ids and texts, one a line. */
    static String screen(Activity activity) {
        View root = activity.findViewById(android.R.id.content);
        String name = activity.getClass().getSimpleName();
        if (activity instanceof FragmentActivity) {
            for (Fragment host : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                Fragment current = host.getChildFragmentManager().getPrimaryNavigationFragment();
                if (current != null) name += " > " + current.getClass().getSimpleName();
            }
        }
        StringBuilder out = new StringBuilder(name).append('\n');
        describe(root, activity.getResources(), out);
        return out.toString();
    }

    static void describe(View view, Resources resources, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (view.getId() > 0) {
            try {
                id = resources.getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException ignored) {
            }
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
        if (!id.isEmpty() || text.length() > 0) {
            out.append("  ").append(id.isEmpty() ? "-" : id).append(text.length() > 0 ? " \"" + text + "\"" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), resources, out);
        }
    }
}
