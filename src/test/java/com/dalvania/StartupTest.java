package com.dalvania;

import static org.junit.Assert.assertEquals;

import com.dalvania.view.activity.LoginActivity;
import com.dalvania.view.activity.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupTest extends StandInTest {

    @Test
    public void newInstallChecksVersionAndOpensLogin() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }
}
