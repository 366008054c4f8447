/*
 * The tests start the game through GameHost. One checks which screen and activity are current
 * after the first frames. The other checks that an exception thrown on a plain thread, once the
 * game has started, still reaches the default handler that was set before the game started.
 */
package ru.elvetec.gamelib;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstFramesRunWithTheLoadingScreenCurrent() {
        GameHost host = new GameHost();
        host.frame();
        host.frame();
        assertSame(host.screenManager().loadingScreen, host.screen());
        // The application must hold this very activity as its main one.
        assertTrue(GameApplication.getMainActivity() == host.activity);
    }

    @Test
    public void anUncaughtExceptionGoesOnToTheSystemsHandler() throws InterruptedException {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Keyed by thread: threads left running by other tests' hosts may report here too.
        Map<Thread, Throwable> system = new ConcurrentHashMap<>();
        // The handler is set before the host starts, so whatever handler the game installs sits on
        // top of it.
        Thread.setDefaultUncaughtExceptionHandler(system::put);
        try {
            new GameHost();
            RuntimeException crash = new IllegalStateException("crash");
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            thread.join();
            // The same exception object must arrive, keyed by the thread that threw it.
            assertSame(crash, system.get(thread));
        } finally {
            // Restored even on failure, so later tests keep the handler they expect.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
