package belnolor.belnolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.testing.StandIns;

/**
 * The app's start: the back-end stand-in on this machine, then SplashActivity from the manifest's
 * launcher intent in Robolectric; each activity that the app starts is followed, a PNG of each screen is
 * saved under target/screens/ and the screens reached are printed.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void start() throws Exception {
        List<String> reached = new ArrayList<>();
        Intent intent = ApplicationProvider.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(ApplicationProvider.getApplicationContext().getPackageName());
        Activity activity = follow(intent, reached);
        for (int i = 0; activity != null && i < 6; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            activity = follow(next, reached);
        }
        System.out.println("Screens reached: " + String.join(" -> ", reached));
    }

    @SuppressWarnings("unchecked")
    private static Activity follow(Intent intent, List<String> reached) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // not made visible (see StandIns.launch): the screen is measured and drawn by hand instead
        Activity activity = StandIns.launch(type, intent).get();
        StandIns.settle();
        String name = type.getSimpleName();
        reached.add(name);
        screenshot(activity, String.format("%02d_%s.png", reached.size(), name));
        return activity;
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = 480, h = 960;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens", file);
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen " + out.getPath());
    }
}
