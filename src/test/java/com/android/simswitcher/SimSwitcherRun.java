/*
 * Asserts nothing. It reuses SimSwitcherTest's refresh and picture helpers, so every tap goes
 * through the same looper and clock steps as the tests. It never sets sims itself, so the cards
 * come from the properties the JVM was started with.
 */
package com.android.simswitcher;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app with Robolectric as its host: opens SimSwitcher, taps the buttons named by the
 * system property "taps" (1 or 2, comma separated), prints what it shows, and writes the last
 * screen to target/simswitcher.png. The modem's cards come from the system property "sims".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimSwitcherRun {
    @Test
    public void run() throws Exception {
        SimSwitcher app = Robolectric.buildActivity(SimSwitcher.class).setup().get();
        // Runs the work posted to the main looper during setup before the first pictures are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("title: " + app.getTitle());
        printPictures(app);
        // An empty taps property splits into one empty string, which is skipped; any entry other
        // than 1, such as 3, taps SIM 2.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            (tap.equals("1") ? app.mButtonSim1 : app.mButtonSim2).performClick();
            // This is printed before the looper runs, so it shows what the click alone did.
            System.out.println("tap SIM " + tap + ": dialog " + (app.mDialog.isShowing() ? "shows" : "hidden"));
            SimSwitcherTest.refresh();
            printPictures(app);
            System.out.println("dialog " + (app.mDialog.isShowing() ? "shows" : "hidden")
                    + ", latest toast: " + ShadowToast.getTextOfLatestToast());
        }
        View decor = app.getWindow().getDecorView();
        // Captures the last screen; createBitmap throws if the decor view has no size yet.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/simswitcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printPictures(SimSwitcher app) {
        System.out.println("SIM 1: " + SimSwitcherTest.picture(app, app.mButtonSim1)
                + ", SIM 2: " + SimSwitcherTest.picture(app, app.mButtonSim2));
    }
}
