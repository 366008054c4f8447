/*
 * Builds and runs one level in which the hero moves forward along y each frame, while bridges at
 * random y positions fire shots and check the hero's lane and height as she passes. Random is
 * seeded with the level id, so a given level always produces the same bridge positions, lanes and
 * gun types. levelStep() advances every live shot before the base step. Shots are kept in allShots
 * and remove themselves once the hero has moved past them. Win and game over each play a sound
 * before handing off to the base class.
 */
package asd.kids_games.dragon_rider;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Random;

import ru.elvetec.gamelib.GameApplication;
import ru.elvetec.gamelib.GameLevel;
import ru.elvetec.gamelib.SceneObject;
import ru.elvetec.gamelib.Vector3;

public class Level extends GameLevel {
    static final int RUN_LINES=3;
    /**
     * Bridges are keyed by their integer y position, and checkStep() looks them up by the hero's
     * rounded y.
     */
    final SparseArray<Brige> allPregradi = new SparseArray<>();
    final ArrayList<Shot> allShots = new ArrayList<>();

    private ArrayList<Integer> stepSounds = new ArrayList<>();

    LevelType levelType;
    private Random random;
    int levelSize;
    /**
     * How far ahead of the hero, in y units, a bridge fires; each shot aims halfway to that point.
     */
    int shootDist = 20;
    Level(int levelId) {
        super(levelId);
        winFramesDelay = 30;
        gameOverFramesDelay = 30;
        Log.e("", "new game" + levelId);
        random = new Random(this.levelId);

        gameHero = new Girl();
        bonusesCount = 1;

        levelScore = 1;
        levelType = LevelType.StoneRiver;
        createLevel(levelId);

    }

    private void createLevel(int levelId) {
        // For level 30, gap = 25 - 10 = 15, minStep = 15, maxStep = 15 + 20 = 35 and levelSize =
        // min(900, 900) = 900. For level 0, steps run from 25 to 49 and levelSize is 300. Beyond
        // level 30, minStep stays 15 and maxStep stays 35.
        int gap = 25 - levelId/3;
        int minStep = Math.max(15, gap);
        int maxStep = minStep + Math.max(20, gap);
        levelSize = Math.min(300 + levelId*20, 900);

        for (int i = 30; i < levelSize; ) {
            Brige p = new Brige(i);
            allPregradi.put(i, p);
            // The step ranges from minStep to maxStep - 1 and is never below 15, so the loop
            // always ends.
            i += random.nextInt(maxStep - minStep) + minStep;
        }
    }


    @Override
    public void gameOverASD() {

        GameApplication.getMainActivity().getSound().playSoundAt(GameActivity.FAIL , 0.5f , 10);

        super.gameOverASD();
    }

    @Override
    public boolean levelStep() {
        // Iterating backwards keeps the loop correct when a Shot removes itself from allShots
        // inside step().
        for (int i = allShots.size()-1; i >= 0; i--)
        {
            allShots.get(i).step();
        }
        return super.levelStep();
    }

    @Override
    public void winASD() {
        GameApplication.getMainActivity().getSound().playSoundAt(GameActivity.WIN , 0.5f , 10);
        super.winASD();
    }



    enum LevelType {
        StoneRiver
    }


    class Girl extends SceneObject {

        @Override
        public void step() {
            // After game over, a win resets motion to straight ahead at stepDist per frame, which
            // the movement block below applies. A loss instead grows the fall vector by 10% per
            // frame and moves the hero here until z reaches -3, adding water drops on the frame
            // she crosses z = -1.
            if (isGameOver)
            {
                if (isWin) {
                    moveVector.setX(0);
                    moveVector.setY(1);
                    moveVector.setZ(0);
                    moveVector.scale(stepDist);
                }

                else
                if (z > -3) {
                    moveVector.scale(1.1f);
                    if (z > -1 && z+moveVector.getZ() < -1)
                    {
                        ((GameRenderer)GameApplication.getMainActivity().getGlesView().renderer.drawer).addWaterDrops();
                    }
                    y += moveVector.getY();
                    x += moveVector.getX();
                    z += moveVector.getZ();
                }

            }
            else {
                checkStep();
                checkBonus();
                // Once isGameOver is set, the steering below is skipped, so the vector set by
                // makeDamage() is kept.
                if (isGameOver) return;

                // x and z ease toward the targets X and Z by 30% of the remaining gap, and the
                // vector is then scaled by stepDist. For example, at x = 0 with X = 1 the sideways
                // step is 0.3 * stepDist and turnZ is -30.
                moveVector.setX((X-x)*0.3f);
                moveVector.setY(1);
                moveVector.setZ((Z-z)*0.3f);
                moveVector.scale(stepDist);
                turnZ = (x-X)*30;
            }
            // Movement here needs play in progress and an action other than Stay, and it is
            // skipped after a loss, whose motion is handled above.
            if (isPlayInProgress() && girlAction != GirlAction.Stay && (!isGameOver || isWin)) {
                y += moveVector.getY();
                x += moveVector.getX();
                z += moveVector.getZ();
            }


            if (isPlayInProgress())
            {
                // The first frame with play in progress switches Stay to Run, which both swipe
                // handlers require.
                if (girlAction == GirlAction.Stay)
                    girlAction = GirlAction.Run;
            }

            if (!isGameOver || isWin) {
                //animate

                if (girlAction == GirlAction.Jump) {
                    // Jump and Slide return to Run once actionProgress passes 0.97 at 0.03 per
                    // frame, while Run adds 0.3 per frame.
                    actionProgress += 0.03f;
                    if (actionProgress >= 0.97f) girlAction = GirlAction.Run;
                }
                if (girlAction == GirlAction.Slide) {
                    actionProgress += 0.03f;
                    if (actionProgress > 0.97f) girlAction = GirlAction.Run;
                }
                if (girlAction == GirlAction.Run) {
                    actionProgress += 0.3f;
                }
            }

        }

        Vector3 moveVector = new Vector3(0 , 1 , 0);
        float stepDist;
        Girl () {
            super();
            this.size = 0.9f;
            this.x = 0;
            this.z = 0;
            this.y = 0;
            // Speed grows with the level: level 0 moves 0.2 per frame and level 100 moves 0.5.
            stepDist = 0.200f + levelId*0.003f;

        }


        private void checkStep() {
            // Passing levelSize in y wins, and the isGameOver check keeps winASD() from firing
            // again.
            if (this.y > levelSize && !isGameOver) {
                winASD();
                return;
            }

            // The bridge shootDist ahead is asked to fire, and shoot() fires only once per bridge.
            // Both lookups match only on frames where the hero's y rounds to a bridge's exact key.
            Brige curPregrada = allPregradi.get(Math.round((int)y + shootDist));
            if (curPregrada != null) curPregrada.shoot();


            // While the rounded y equals a bridge's key, an invalid lane or height ends the level,
            // and turnX = -90 tips the hero over.
            curPregrada = allPregradi.get(Math.round(y));
            if (curPregrada == null) return;
            if (!curPregrada.isValidPosition())
            {
                ((Girl)gameHero).makeDamage();
                ((Girl)gameHero).turnX=-90;
            }
        }



        void makeDamage() {
            if (!isGameOver) {
                // This small vector seeds the loss branch of step(), which multiplies it by 1.1
                // each frame.
                moveVector.set(0 , -0.001f , -0.01f);
                gameOverASD();
            }
        }

        void checkBonus() {

        }

        /**
         * MyTouchControl reads this to gate swipes and accepts them only in Run.
         */
        volatile GirlAction girlAction=GirlAction.Stay;

        /**
         * Target lane X and height Z, each kept within -1..1 by the swipe handlers; step() eases x
         * and z toward them.
         */
        int X = 0;
        public int Z = 0;
        float actionProgress = 0;
        float turnY;
        float turnX;
    }

    class Brige {
        Brige(int y)
        {
            this.y = y;
            // x and gunX are each 0 half the time and -1 or 1 a quarter of the time each. Changing
            // the number or order of random calls here changes every later bridge in the level.
            x = (random.nextInt(2))*(random.nextBoolean() ? 1 : -1);
            gunX = (random.nextInt(2))*(random.nextBoolean() ? 1 : -1);
            gunType = GunType.values()[random.nextInt(GunType.values().length)];
        }

        // Passing at level height hits the bridge; passing below it only hits the pillar line.
        boolean isValidPosition() {
            Girl g= (Girl) GameApplication.getMainActivity().getLevel().gameHero;
            // Z = 1 always passes, Z = 0 always fails, and Z = -1 fails only in the bridge's own
            // lane. For example, Z = -1 and X = 0 against a bridge at x = 0 fails.
            return (g.Z >= 0 || g.X != x) && g.Z != 0;
        }

        GunType gunType;
        Shot shot;
        int y;
        int x;
        int gunX;

        void shoot() {
            if (shot != null) return;
            // The shot starts at the gun's lane, the bridge's y and height 2.5, and its
            // constructor adds it to allShots.
            shot = new Shot(new Vector3(gunX, y, 2.5f), gunType, y);
        }
    }


    class Shot{
        GunType gunType;
        Vector3 start;
        Vector3 hitPosition;
        Vector3 girlPositionInShoot;
        int bridgeY;
        float progress;

        Shot(Vector3 start , GunType gunType , int bridgeY)
        {
            this.start = start;
            this.gunType = gunType;
            this.bridgeY = bridgeY;
            girlPositionInShoot = new Vector3(gameHero.x , gameHero.y ,gameHero.z);

            allShots.add(this);
            // The aim point is fixed at firing time: the hero's target X and Z, at shootDist/2 =
            // 10 units ahead in y. Changing X or Z before she arrives moves her away from it.
            hitPosition = new Vector3(((Girl)gameHero).X , gameHero.y + shootDist/2 , ((Girl)gameHero).Z);
        }

        void step() {
            if (!isGameOver)
                progress = (gameHero.getY() - girlPositionInShoot.getY())/(hitPosition.getY() - girlPositionInShoot.getY());
            else
                progress += 0.03f;
            // A hit needs the hero within 1 unit of the aim point in y and within 0.2 of it in the
            // x–z plane.
            if (Math.abs(hitPosition.getY() - gameHero.y) < 1 && Math.hypot(hitPosition.getX() - gameHero.x , hitPosition.getZ() - gameHero.z) < 0.2f) {
                ((Girl)gameHero).turnY = -90;
                ((Girl)gameHero).turnX = 20;
                ((Girl)gameHero).makeDamage();
            }

            // A shot is dropped once the hero is more than 10 units past its aim point.
            if (hitPosition.getY() - gameHero.y < -10) allShots.remove(this);

        }
    }

    enum GunType {
        Ballista,
        Katapulta
    }


    enum GirlAction {
        Run,
        Stay,
        Jump,
        Fall,
        Slide
    }
}
