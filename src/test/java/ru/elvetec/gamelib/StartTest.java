package ru.elvetec.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstFramesRunWithTheLoadingScreenCurrent() {
        GameHost host = new GameHost();
        host.frame();
        host.frame();
        assertSame(host.screenManager().loadingScreen, host.screen());
        assertTrue(GameApplication.getMainActivity() == host.activity);
    }

    @Test
    public void anUncaughtExceptionGoesOnToTheSystemsHandler() throws InterruptedException {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> system = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> system.add(e));
        try {
            new GameHost();
            RuntimeException crash = new IllegalStateException("crash");
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            thread.join();
            assertEquals(List.of(crash), system);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
