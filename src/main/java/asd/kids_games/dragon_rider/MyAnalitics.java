/*
 * Analytics subclass whose sendError overloads only print the stack trace. Each method checks
 * analiticsenabled but does nothing in either case, and step() catches and prints any Throwable
 * thrown by that check.
 */
package asd.kids_games.dragon_rider;

import ru.elvetec.gamelib.Analytics;
import ru.elvetec.gamelib.GameApplication;

class MyAnalitics extends Analytics {
    MyAnalitics(String id) {
        if (!GameApplication.getMainActivity().analiticsenabled) {
        }
    }

    @Override
    public void step() {
        try {
            if (!GameApplication.getMainActivity().analiticsenabled) {
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void sendError(Throwable t, String place) {
        t.printStackTrace();
        if (!GameApplication.getMainActivity().analiticsenabled) {
        }
    }

    @Override
    public void sendError(Throwable t) {
        t.printStackTrace();
        if (!GameApplication.getMainActivity().analiticsenabled) {
        }
    }


}
