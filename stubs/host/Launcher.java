/*
 * Stand-in for the head unit's Android system and launcher: starts the app under Robolectric from
 * its launcher intent (App, HiCarService, HiCarActivity) with the host stand-ins installed, prints
 * what the screen shows and saves a PNG of it.
 *
 * Run: mvn -B -q test-compile exec:exec [-Dhicar.model=ums512_1h10_Natv] [-Dhicar.bluetooth=off]
 * The model is a wired head unit unless -Dhicar.model names a wireless one (TS10: ums512_1h10_Natv);
 * -Dhicar.png names the PNG (default target/screen.png).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.mellator.hicar.R;
import cn.mellator.hicar.service.HiCarService;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class Launcher {
    private static final int[] HINTS = {R.id.rl_usb_connect, R.id.ll_open_bt_tip,
            R.id.ll_link_pin_code, R.id.rl_loading, R.id.rl_link_fail, R.id.surface};

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String model = System.getProperty("hicar.model", "");
        if (!model.isEmpty()) {
            ShadowBuild.setModel(model);
        }
        Hosts.installAll();
        // the vendor server answers the upgrade check (no newer version offered)
        VendorServer vendorServer = VendorServer.start();
        // The app's own start: App.onCreate asked for HiCarService; the system creates it and
        // hands its binder to whoever binds.
        Intent serviceIntent = new Intent(RuntimeEnvironment.getApplication(), HiCarService.class);
        HiCarService service = Robolectric.buildService(HiCarService.class, serviceIntent)
                .create().startCommand(0, 1).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), HiCarService.class),
                service.onBind(serviceIntent));
        if ("off".equals(System.getProperty("hicar.bluetooth"))) {
            // switched off after the service's start, which turns it on
            BluetoothAdapter.getDefaultAdapter().disable();
        }

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        Activity activity = controller.setup().get();
        // Let the screen settle: the bind poll, the SDK init and the hint flow run on the main
        // looper and on the SDK's own threads. Each new screen is printed as it shows.
        System.out.println("model: " + (model.isEmpty() ? "wired head unit" : model));
        View root = activity.getWindow().getDecorView();
        String shown = "";
        long end = System.currentTimeMillis() + Long.getLong("hicar.seconds", 8) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            String screen = describe(activity, root);
            if (!screen.equals(shown)) {
                shown = screen;
                System.out.print(screen);
            }
        }
        System.out.println("sdkInit: " + service.sdkInit);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("hicar.png", "screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + png + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        vendorServer.stop();
    }

    private static String describe(Activity activity, View root) {
        StringBuilder screen = new StringBuilder();
        for (int hint : HINTS) {
            View view = root.findViewById(hint);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                screen.append("visible: ").append(activity.getResources().getResourceEntryName(hint));
                collectTexts(view, screen);
                screen.append('\n');
            }
        }
        return screen.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
