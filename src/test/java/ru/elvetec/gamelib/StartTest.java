package ru.elvetec.gamelib;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstFramesRunWithTheLoadingScreenCurrent() {
        GameHost host = new GameHost();
        host.frame();
        host.frame();
        assertSame(host.scene().loadingScreen, host.screen());
        assertTrue(GameApplication.getMainActivity() == host.activity);
    }
}
