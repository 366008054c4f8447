/*
 * Turns touch gestures into game input. Swipes change the hero's target lane X and height Z in the
 * current Level, each clamped to -1..1, while pointer events are queued on the renderer's screen
 * manager. Swipes are ignored after game over or when the hero is not in Run, and vertical swipes
 * also need play in progress.
 */
package asd.kids_games.dragon_rider;

import android.util.Log;

import ru.elvetec.gamelib.GameApplication;
import ru.elvetec.gamelib.TouchControl;

class MyTouchControl extends TouchControl {
    @Override
    public void zoom(float deltaCos) {

    }

    @Override
    public void horizontalSwipe(boolean left) {
        Level level = (Level) GameApplication.getMainActivity().getLevel();
        // A left swipe raises X and a right swipe lowers it; for example, X = 1 stays 1 after
        // another left swipe.
        if (level.isGameOver || ((Level.Girl)level.gameHero).girlAction != Level.GirlAction.Run) return;
        if (left) {
            ((Level.Girl)level.gameHero).X = Math.min(1 , ((Level.Girl)level.gameHero).X+1);
        }
        else {
            ((Level.Girl)level.gameHero).X = Math.max(-1 , ((Level.Girl)level.gameHero).X-1);
        }
    }

    @Override
    public void verticalSwipe(boolean up) {
        Level level = (Level) GameApplication.getMainActivity().getLevel();
        Level.GirlAction action = ((Level.Girl)level.gameHero).girlAction;
        // Swiping up from Z = -1 gives 0, then 1, and Girl.step() eases z toward the new value.
        if (level.isGameOver || action != Level.GirlAction.Run || !level.isPlayInProgress()) return;

        if (up) {
            ((Level.Girl)level.gameHero).Z = Math.min(1 , ((Level.Girl)level.gameHero).Z+1);
            Log.d("SPACE" , "" + ((Level.Girl)level.gameHero).Z);
        }
        else {
            ((Level.Girl)level.gameHero).Z = Math.max(-1 , ((Level.Girl)level.gameHero).Z-1);
            Log.d("SPACE" , "" + ((Level.Girl)level.gameHero).Z);
        }
    }

    @Override
    public void move(float x, float y) {
        // screenManager may be null, so each pointer handler checks it first.
        if (GameApplication.getMainActivity().getGlesView().renderer.screenManager == null) return;
        // Move and select are both queued, just as in down(), so a moving pointer is handled like
        // a new touch.
        GameApplication.getMainActivity().getGlesView().renderer.screenManager.queueMove(x , y);
        GameApplication.getMainActivity().getGlesView().renderer.screenManager.queueSelect(x , y);
    }

    @Override
    public void diagonalSwipe(boolean left, boolean up) {
        // Each half runs its own checks, so the horizontal change still applies when the vertical
        // one is rejected only because play is not in progress.
        verticalSwipe(up);
        horizontalSwipe(left);
    }

    @Override
    public void pointerDown(float x, float y) {

    }

    @Override
    public void drag(float x, float y) {

    }

    @Override
    public void up(float x, float y) {
        if (GameApplication.getMainActivity().getGlesView().renderer.screenManager == null) return;
        GameApplication.getMainActivity().getGlesView().renderer.screenManager.queueDeselectAll();
    }

    @Override
    public void down(float x, float y) {
        if (GameApplication.getMainActivity().getGlesView().renderer.screenManager == null) return;
        GameApplication.getMainActivity().getGlesView().renderer.screenManager.queueMove(x , y);
        GameApplication.getMainActivity().getGlesView().renderer.screenManager.queueSelect(x , y);
    }

    @Override
    public void click(float x, float y) {
        if (GameApplication.getMainActivity().getGlesView().renderer.screenManager == null) return;
        GameApplication.getMainActivity().getGlesView().renderer.screenManager.queueClick(x , y);
    }



}
