/*
 * Checks SimSwitcher against the stub modem. start sets sims before building the activity because
 * the stub Phone reads it only when it is constructed. refresh and picture are shared with
 * SimSwitcherRun. Picture names show which card each button displays, so the tests follow the
 * active slot by which button is not sim_unknown.
 */
package com.android.simswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SimSwitcherTest {
    /**
     * Returns the controller rather than the activity, so a test can drive pause, stop and
     * destroy.
     */
    private ActivityController<SimSwitcher> start(String sims) {
        System.setProperty("sims", sims);
        ActivityController<SimSwitcher> controller = Robolectric.buildActivity(SimSwitcher.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private SimSwitcher open(String sims) {
        return start(sims).get();
    }

    /** Runs the switch reply, then moves the clock past Refresh's 5 s. */
    static void refresh() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
    }

    /**
     * Maps the drawable back to the resource it was loaded from and returns that resource's entry
     * name, such as sim_present.
     */
    static String picture(SimSwitcher app, ImageButton button) {
        return app.getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void openShowsTitleAndActiveSlotCard() {
        SimSwitcher app = open("present,present");
        assertEquals("SIM Switcher", app.getTitle().toString());
        assertEquals("sim_present", picture(app, app.mButtonSim1));
        assertEquals("sim_unknown", picture(app, app.mButtonSim2));
    }

    @Test
    public void tapSim2SwitchesAndShowsItsMissingCard() {
        // SIM 2 becomes active, so its absent card is shown and SIM 1 falls back to sim_unknown.
        SimSwitcher app = open("present,absent");
        app.mButtonSim2.performClick();
        assertTrue(app.mDialog.isShowing());
        refresh();
        assertFalse(app.mDialog.isShowing());
        assertEquals("sim_unknown", picture(app, app.mButtonSim1));
        assertEquals("sim_absent", picture(app, app.mButtonSim2));
    }

    @Test
    public void leavingDuringSwitchDismissesDialogAndDropsRefresh() {
        ActivityController<SimSwitcher> controller = start("present,present");
        SimSwitcher app = controller.get();
        app.mButtonSim2.performClick();
        // Runs the switch reply before leaving; a zero next-task time afterwards means nothing is
        // left on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        assertFalse(app.mDialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void tapSim1SwitchesBack() {
        SimSwitcher app = open("present,present");
        app.mButtonSim2.performClick();
        refresh();
        app.mButtonSim1.performClick();
        refresh();
        assertEquals("sim_present", picture(app, app.mButtonSim1));
        assertEquals("sim_unknown", picture(app, app.mButtonSim2));
    }

    @Test
    public void failedSwitchSaysSo() {
        // A single-entry sims gives the stub one slot, so a switch to slot 1 gets ERROR (1 is not
        // below 1) and slot 0 stays active.
        SimSwitcher app = open("present");
        app.mButtonSim2.performClick();
        refresh();
        assertEquals("SIM Switch failed", ShadowToast.getTextOfLatestToast());
        assertEquals("sim_present", picture(app, app.mButtonSim1));
    }
}
