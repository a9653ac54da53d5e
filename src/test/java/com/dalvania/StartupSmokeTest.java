package com.dalvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalvania.controller.Typewriter;
import com.dalvania.view.activity.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The manifest's launcher opens SplashScreen, which shows its splash views. */
public class StartupSmokeTest extends StandInTest {

    @Test
    public void launcherOpensSplashScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dalvania");
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        assertTrue(splash.findViewById(R.id.imageView).isShown());
        assertTrue(splash.findViewById(R.id.appName) instanceof Typewriter);
        assertTrue(splash.findViewById(R.id.caption).isShown());
        assertTrue(splash.findViewById(R.id.captiontwo).isShown());
    }
}
