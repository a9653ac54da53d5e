package com.dalvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalvania.controller.Typewriter;
import java.lang.reflect.Field;

import com.dalvania.view.activity.LoginActivity;
import com.dalvania.view.activity.ScanQRActivity;
import com.dalvania.view.activity.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartupTest extends StandInTest {

    /** The manifest's launcher shows the splash, checks the version and opens LoginActivity. */
    @Test
    public void newInstallChecksVersionAndOpensLogin() throws Exception {
        // getLaunchIntentForPackage resolves the launcher from the manifest, so this checks the
        // manifest entry and not only the class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dalvania");
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());

        ActivityController<SplashScreen> started = Robolectric.buildActivity(SplashScreen.class, launch).setup();
        SplashScreen splash = started.get();
        assertTrue(splash.findViewById(R.id.imageView).isShown());
        assertTrue(splash.findViewById(R.id.appName) instanceof Typewriter);
        assertTrue(splash.findViewById(R.id.caption).isShown());
        // awaitStarted keeps running the main looper while the version check is answered on
        // Volley's threads, and only then does the splash route on.
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());

        // The private thread is read by reflection. After destroy it must end within the
        // two-second join, or it would keep running into the next test.
        Field animationThread = SplashScreen.class.getDeclaredField("animationThread");
        animationThread.setAccessible(true);
        started.pause().stop().destroy();
        ((Thread) animationThread.get(splash)).join(2000);
        assertFalse(((Thread) animationThread.get(splash)).isAlive());
    }

    /** No reply to the version check: the error alert. */
    @Test
    public void failedVersionCheckAlerts() throws Exception {
        whileDown(() -> {
            Robolectric.buildActivity(SplashScreen.class).setup();
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        });
        assertEquals("Oops ! An error occured while fetching data. Please try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A changed push token that can't be sent (after Cancel on the upgrade dialog) still opens home. */
    @Test
    public void tokenThatCannotBeSentStillOpensHome() throws Exception {
        logIn();
        // 2 is above the app's versionCode 1, so the upgrade dialog comes before routing.
        server.state().addProperty("app_version", 2);
        Robolectric.buildActivity(SplashScreen.class).setup();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        whileDown(() -> {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals(ScanQRActivity.class.getName(), awaitStarted().getComponent().getClassName());
        });
    }

    /**
     * With a person_id stored by logIn, the splash skips LoginActivity.
     */
    @Test
    public void storedPersonIdOpensHome() {
        logIn();
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertEquals(ScanQRActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    /** The stand-in's version above the app's versionCode (1): the upgrade dialog; Cancel goes on. */
    @Test
    public void outdatedAppAsksToUpgradeAndCancelRoutesOn() {
        // Without logIn the Cancel route ends on LoginActivity, unlike the logged-in case above.
        server.state().addProperty("app_version", 2);
        Robolectric.buildActivity(SplashScreen.class).setup();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(upgrade).getMessage().toString().startsWith("Please upgrade to new version"));
        // The dialog can't be dismissed by back or an outside touch; only its buttons close it.
        assertFalse(shadowOf(upgrade).isCancelable());
        assertEquals("Upgrade", upgrade.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }
}
