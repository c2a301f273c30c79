package com.syromex.bigdl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test (surefire's default names leave it out): starts the local
 * API server, opens the launcher activity of the manifest's application as the launcher would,
 * lets the start-up run until the first tab shows its first page of deals, then prints the texts
 * on screen and writes the window as target/app-start.png.
 * {@code mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Jobs.waitFor("the first page of deals", () -> {
            ListView deals = (ListView) activity.findViewById(R.id.deals_listview);
            return deals != null && deals.getChildCount() > 0;
        });
        Jobs.settle(500);

        View window = activity.getWindow().getDecorView();
        System.out.println("---- " + app.getApplicationInfo().className + " / " + launcher.getName() + " ----");
        System.out.print(Screen.texts(window));
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File png = new File(System.getProperty("build.dir", "target"), "app-start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: " + png.getAbsolutePath());
    }
}
