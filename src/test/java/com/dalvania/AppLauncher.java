/*
 * Walks up to five screens of the app under Robolectric, starting from the package's launch intent
 * and then building each activity that the previous one started. After each build the main looper
 * is advanced so replies can arrive. The window's visible texts are then printed and the decor
 * view is drawn into a PNG. The walk ends early when no start is recorded in time or the started
 * intent names no component.
 */
package com.dalvania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app against the running stand-in (dalvania.server, default http://127.0.0.1:8080/):
 * opens the manifest's launcher and follows the screens it opens, printing each one's visible
 * texts and saving a picture of it to target/screens. Not run by `mvn test`; see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        new File("target/screens").mkdirs();
        // Null when no launch activity is found for the package, in which case the loop never
        // runs.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dalvania");
        for (int step = 1; step <= 5 && intent != null; step++) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Forty slices of 50 ms, so the screen's first requests can finish before it is read.
            idle(2000);
            View decor = activity.getWindow().getDecorView();
            System.out.println("== " + step + " " + screen.getSimpleName());
            printTexts(decor);
            // createBitmap rejects a zero width or height, so the decor view must already have
            // been laid out by setup().
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // Step 3 on CartActivity writes target/screens/03-CartActivity.png.
            try (FileOutputStream out = new FileOutputStream(String.format("target/screens/%02d-%s.png", step, screen.getSimpleName()))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            intent = null;
            // Polls at most 150 times, and each round advances the looper by 100 ms, so a start
            // set off by a late reply is still caught.
            for (int waited = 0; waited < 15000 && intent == null; waited += 100) {
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                idle(100);
            }
            // An implicit intent, such as a browser view, has no component and would make
            // Class.forName above fail, so it is reported and the walk stops.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("== opens outside the app: " + intent);
                intent = null;
            }
        }
    }

    /** Lets the main looper run for ms of its clock while the stand-in answers on Volley's threads. */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so hidden branches print
        // nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins, then the hint in parentheses: an empty field with hint Email prints
            // (Email), and one with neither prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown.replace('\n', ' '));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
