/*
 * Renders a dragon-rider level: a camera that follows the rider along Y, a sky and mountain
 * backdrop, the animated rider and dragon, and per-line batches of water tiles, walls, bridges
 * with guns, flying shots and their trails. Each SameModelsBatch builds its nodes for one line
 * index in createLine and may change them in update; the obstacle batches read bridges and shots
 * from the Level held in levelToDraw. createAll must run before newLevelCreated or any draw call,
 * because it builds the decor, obstacle and rider objects those methods use. AllPrograms builds
 * the shader programs once per renderer, and several of them are handed the horizontEffect arrays
 * that setEye writes into.
 */
package asd.kids_games.dragon_rider;

import android.opengl.GLES20;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;

import ru.elvetec.gamelib.Model3D;
import ru.elvetec.gamelib.Renderer;
import ru.elvetec.gamelib.GameApplication;
import ru.elvetec.gamelib.ColorPicker;
import ru.elvetec.gamelib.SceneNode;
import ru.elvetec.gamelib.TextureCache;
import ru.elvetec.gamelib.Vector3;
import ru.elvetec.gamelib.LevelRenderer;

class GameRenderer extends LevelRenderer {
    private GirlToDraw girl;
    private DecorRenderer decorRenderer;
    public PregradiRenderer pregradiRenderer;
    /**
     * Day tint shared by reference: getColorDay returns this same array, and Horizont and addIskri
     * assign it to node colours, so writing into it recolours every node that holds it.
     */
    private final float colorDay[] = {1.0f, 1.0f, 1.0f, 1.0f};
    private final float colorNight[] = {0.3f, 0.3f, 0.3f, 1.0f};
    SpotLights spotLights = new SpotLights();
    /**
     * Gun kind per bridge line, written by Bridge.createLine: 0 for a ballista, 1 for a catapult.
     */
    SparseArray<Integer> gunArray = new SparseArray<>();
    /**
     * Spark texture used by both the FINISH text and addIskri. Field initializers like this one
     * run only after super(r) returns, so myRenderer is already available to them.
     */
    TextureCache.CachedTexture iskra = myRenderer.textureCache.new ResourceTexture(R.drawable.iskra);
    /**
     * The same array instances are passed to setLightTransform in AllPrograms, and setEye
     * overwrites element 1 in place; replacing these arrays with new ones would cut that link.
     */
    float horizontEffectCenter[] = {0.0f, 0.0f, 0.0f};
    float horizontEffectPower[] = {0.f, 0.f, -0.005f};

    /**
     * Sky and mountain backdrop centred on the eye, drawn first in drawSameModels before the rider
     * and the batches.
     */
    class Horizont {
        Model3D gori = new Model3D(myRenderer.meshLoader, "nebo_gori_oblaka", "gori", 1f, -1);
        Model3D oblaka = new Model3D(myRenderer.meshLoader, "nebo_gori_oblaka", "oblaka", 1f, -1);
        TextureCache.CachedTexture goriTexture = myRenderer.textureCache.new ResourceTexture(R.drawable.mount, GLES20.GL_NEAREST, GLES20.GL_NEAREST);
        TextureCache.CachedTexture skyNew[] = new TextureCache.CachedTexture[]{
                myRenderer.textureCache.new ResourceTexture(R.drawable.nebo),
                myRenderer.textureCache.new ResourceTexture(R.drawable.nebo3),
                myRenderer.textureCache.new ResourceTexture(R.drawable.nebo4),
        };
        SceneNode goriNode = new SceneNode(gori, 0, goriTexture, new float[16]);
        SceneNode oblakaNode = new SceneNode(oblaka, 0, skyNew[0], new float[16]);

        void draw() {
            goriNode.color = oblakaNode.color = getColorDay(GameRenderer.this);
            // Both layers sit at the eye's X and Y and scale with 0.7 of the zoom distance. The
            // mountains get a fixed depth of -0.43 zoom, while the clouds below follow the eye at
            // 0.26 zoom beneath it. The cloud angle term grows by 1 every 2000 ms and restarts
            // from 0 each hour after reaching 1800.
            goriNode.setModelMatrix(myRenderer.eye.getX(), myRenderer.eye.getY(), -myRenderer.getZoomDistance() * 0.43f, myRenderer.getZoomDistance() * 0.7f, myRenderer.getZoomDistance() * 0.7f, myRenderer.getZoomDistance() * 0.7f, 0, 0, 60);
            // clouds slowly rotate over time
            oblakaNode.setModelMatrix(myRenderer.eye.getX(), myRenderer.eye.getY(), myRenderer.eye.getZ() - myRenderer.getZoomDistance() * 0.26f, myRenderer.getZoomDistance() * 0.7f, myRenderer.getZoomDistance() * 0.7f, myRenderer.getZoomDistance() * 0.7f, 0, 0, System.currentTimeMillis() % (1000 * 60 * 60) / 2000.f);
            // Culling is off so both faces of the backdrop meshes are drawn, and it is turned back
            // on at the end so later draws get the state they expect.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            // Meshes load asynchronously; a layer whose mesh is not loaded yet is skipped for this
            // frame.
            if (oblaka.isLoaded) {
                // The sky texture cycles with the level: levelId 0, 3, 6 use the first texture, 1
                // and 4 the second, 2 and 5 the third.
                oblakaNode.texture = skyNew[levelToDraw.levelId % skyNew.length];
                getAllPrograms(GameRenderer.this).textured.drawNode(oblakaNode);
            }
            if (gori.isLoaded) {
                getAllPrograms(GameRenderer.this).textured_Colored_RedToTrasparency.drawNode(goriNode);
            }
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        }
    }

    /**
     * Obstacle batches for stone-river levels. Bridge builds each bridge and its gun, then spreads
     * the gun base and its two moving parts over separate batches. Ammo follows active shots, and
     * sledVistrela grows and fades their trail puffs.
     */
    public class PregradiRenderer {
        TextureCache.CachedTexture sledVistrelaTexture = myRenderer.textureCache.new ResourceTexture(R.drawable.cloud_texture);
        Model3D ballistaModel = new Model3D(myRenderer.meshLoader, "ballista", "part0_", 0);
        Model3D ballista0Model = new Model3D(myRenderer.meshLoader, "ballista", "part1_", 0);
        Model3D ballista1Model = new Model3D(myRenderer.meshLoader, "ballista", "part2_", 0);
        TextureCache.CachedTexture ballistaTexture = myRenderer.textureCache.new ResourceTexture(R.drawable.bolista_texture, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR);
        Model3D katapultaModel = new Model3D(myRenderer.meshLoader, "katapulta", "part0_", 0);
        Model3D katapulta0Model = new Model3D(myRenderer.meshLoader, "katapulta", "part1_", 0);
        Model3D katapulta1Model = new Model3D(myRenderer.meshLoader, "katapulta", "part2_", 0);
        TextureCache.CachedTexture katapultaTexture = myRenderer.textureCache.new ResourceTexture(R.drawable.katapulta_texture, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR);

        PregradiRenderer() {
        }

        /**
         * Builds the deck and column of a bridge line, plus the gun it carries; the gun's nodes go
         * into the Ballista/Katapulta batches rather than this one.
         */
        SameModelsBatch Bridge = new SameModelsBatch() {
            Model3D bridgeModel = new Model3D(myRenderer.meshLoader, "bridge", "up", -1);
            Model3D bridgeKolonnaModel = new Model3D(myRenderer.meshLoader, "bridge", "kolonna", -1);
            TextureCache.CachedTexture bridgeTexture = myRenderer.textureCache.new ResourceTexture(R.drawable.bridge_texture, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR);
            float bridgeSize = 0.7f;
            float ballistaSize = 0.0004f;

            @Override
            public void createLine(int lineY) {
                // Only StoneRiver levels have bridges; for any other level type, lines get no
                // bridge nodes.
                if (((Level) levelToDraw).levelType != Level.LevelType.StoneRiver)
                    return;
                // Lines without an entry in allPregradi have no bridge, so nothing is created for
                // them.
                Level.Brige pregrada = ((Level) levelToDraw).allPregradi.get(lineY);
                if (pregrada == null) {
                    return;
                }
                ArrayList<SceneNode> nodes = new ArrayList<>();
                addLineArray(lineY, nodes);
                {
                    // The deck is centred at x 0 and the column stands at the bridge's own x; both
                    // are at z 1 with scale 0.7.
                    nodes.add(new SceneNode(bridgeModel, 0, bridgeTexture, 0, lineY, 1, bridgeSize, bridgeSize, bridgeSize, 0, 0, 0));
                    nodes.add(new SceneNode(bridgeKolonnaModel, 0, bridgeTexture, pregrada.x, lineY, 1, bridgeSize, bridgeSize, bridgeSize, 0, 0, 0));
                    // the gun parts share the model matrix of the gun base
                    switch (pregrada.gunType) {
                        // Both gun kinds stand at gunX, 0.2 ahead of the line, at z 2 and scale
                        // 0.0004; a ballista is turned -90 and a catapult +90. There is no default
                        // branch, so any other gunType leaves only the bridge on the line.
                        case Ballista: {
                            gunArray.put(lineY, 0);
                            // The node's constructor takes only coordinates, so the Vector3 is
                            // also stored in position for code that reads the gun's place later.
                            Vector3 pos = new Vector3(pregrada.gunX, lineY + 0.2f, 2);
                            SceneNode ballistaNode = new SceneNode(ballistaModel, 0, ballistaTexture, pos.getX(), pos.getY(), pos.getZ(), ballistaSize, ballistaSize, ballistaSize, 0, 0, -90);
                            ballistaNode.position = pos;
                            Ballista.addLine(lineY, ballistaNode);
                            SceneNode ballista0Node = new SceneNode(ballista0Model, 0, ballistaTexture, ballistaNode.modelMatrix);
                            BallistaPart1.addLine(lineY, ballista0Node);
                            SceneNode ballista1Node = new SceneNode(ballista1Model, 0, ballistaTexture, ballistaNode.modelMatrix);
                            BallistaPart2.addLine(lineY, ballista1Node);

                        }
                        break;
                        case Katapulta: {
                            // Catapult branch: the same layout as the ballista, recorded as kind
                            // 1.
                            gunArray.put(lineY, 1);
                            Vector3 pos = new Vector3(pregrada.gunX, lineY + 0.2f, 2);
                            SceneNode katapultaTree = new SceneNode(katapultaModel, 0, katapultaTexture, pos.getX(), pos.getY(), pos.getZ(), ballistaSize, ballistaSize, ballistaSize, 0, 0, 90);
                            katapultaTree.position = pos;
                            Katapulta.addLine(lineY, katapultaTree);
                            SceneNode katapultaLeft = new SceneNode(katapulta0Model, 0, katapultaTexture, katapultaTree.modelMatrix);
                            KatapultaPart1.addLine(lineY, katapultaLeft);
                            SceneNode katapultaRight = new SceneNode(katapulta1Model, 0, katapultaTexture, katapultaTree.modelMatrix);
                            KatapultaPart2.addLine(lineY, katapultaRight);
                        }
                    }
                }
            }

            @Override
            public Renderer.ShaderProgram getProgram() {
                return getAllPrograms(GameRenderer.this).textured_Ambilight_moveFromSide;
            }

        };
        /**
         * The ballista base has an empty update, so its progress never advances; only its two
         * parts animate.
         */
        SameModelsBatch Ballista = new SameModelsBatch() {
            @Override
            public void update() {

            }

            @Override
            public void createLine(int lineY) {

            }

            @Override
            public Renderer.ShaderProgram getProgram() {
                return getAllPrograms(GameRenderer.this).textured_Ambilight_moveFromSide;
            }
        };
        SameModelsBatch BallistaPart1 = new SameModelsBatch() {
            @Override
            public void update() {
                // Each part starts animating once its line key is below girlY + minZoom/2, then
                // advances by 0.01 per update. With minZoom fixed at 170 by the constructor, that
                // is 85 lines ahead of the rider: at girlY 100, parts on lines below 185 move. The
                // keys are ints widened to float for the comparison.
                for (int i = 0; i < noTransparent.size(); i++) {
                    SceneNode node = noTransparent.valueAt(i);
                    float lineY = noTransparent.keyAt(i);
                    if (lineY < girlY + myRenderer.minZoom / 2) {
                        node.progressFrom_0_to_1 += 0.01f;
                    }
                }
            }

            @Override
            public void createLine(int lineY) {

            }

            @Override
            public Renderer.ShaderProgram getProgram() {
                return getAllPrograms(GameRenderer.this).textured_Ambilight_moveFromSide;
            }
        };
        SameModelsBatch BallistaPart2 = new SameModelsBatch() {
            @Override
            public void update() {
                // Same activation rule and speed as BallistaPart1, applied to the second ballista
                // part.
                for (int i = 0; i < noTransparent.size(); i++) {
                    SceneNode node = noTransparent.valueAt(i);
                    float lineY = noTransparent.keyAt(i);
                    if (lineY < girlY + myRenderer.minZoom / 2) {
                        node.progressFrom_0_to_1 += 0.01f;
                    }
                }
            }

            @Override
            public void createLine(int lineY) {

            }

            @Override
            public Renderer.ShaderProgram getProgram() {
                return getAllPrograms(GameRenderer.this).textured_Ambilight_moveFromSide;
            }
        };
        SameModelsBatch Katapulta = new SameModelsBatch() {
            @Override
            public void update() {
                // Unlike the ballista base, the catapult base animates too, with the same
                // activation rule as the gun parts.
                for (int i = 0; i < noTransparent.size(); i++) {
                    SceneNode node = noTransparent.valueAt(i);
                    float lineY = noTransparent.keyAt(i);
                    if (lineY < girlY + myRenderer.minZoom / 2) {
                        node.progressFrom_0_to_1 += 0.01f;
                    }
                }
            }

            @Override
            public void createLine(int lineY) {

            }

            @Override
            public Renderer.ShaderProgram getProgram() {
                return getAllPrograms(GameRenderer.this).textured_Ambilight_moveFromSide;
            }
        };
        SameModelsBatch KatapultaPart1 = new SameModelsBatch() {
            @Override
            public void update() {
                // Same activation rule as the other gun parts, for the first catapult part.
                for (int i = 0; i < noTransparent.size(); i++) {
                    SceneNode node = noTransparent.valueAt(i);
                    float lineY = noTransparent.keyAt(i);
                    if (lineY < girlY + myRenderer.minZoom / 2) {
                        node.progressFrom_0_to_1 += 0.01f;
                    }
                }
            }

            @Override
            public void createLine(int lineY) {

            }

            @Override
            public Renderer.ShaderProgram getProgram() {
                return getAllPrograms(GameRenderer.this).textured_Ambilight_moveFromSide;
            }
        };
        SameModelsBatch KatapultaPart2 = new SameModelsBatch() {
            @Override
            public void update() {
                // Same activation rule as the other gun parts, for the second catapult part.
                for (int i = 0; i < noTransparent.size(); i++) {
                    SceneNode node = noTransparent.valueAt(i);
                    float lineY = noTransparent.keyAt(i);
                    if (lineY < girlY + myRenderer.minZoom / 2) {
                        node.progressFrom_0_to_1 += 0.01f;
                    }
                }
            }

            @Override
            public void createLine(int lineY) {

            }

            @Override
            public Renderer.ShaderProgram getProgram() {
                return getAllPrograms(GameRenderer.this).textured_Ambilight_moveFromSide;
            }
        };
        /**
         * Holds one projectile node per bridge line, keyed by shot.bridgeY; the model and texture
         * depend on whether the shot came from a catapult or a ballista.
         */
        SameModelsBatch Ammo = new SameModelsBatch() {
            Model3D katapultaAmmoModel = new Model3D(myRenderer.meshLoader, 0.05f, "ammo", "stone", -1);
            TextureCache.CachedTexture katapultaAmmoTexture = myRenderer.textureCache.new ResourceTexture(R.drawable.stone0_texture, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR);
            Model3D ballistaAmmoModel = new Model3D(myRenderer.meshLoader, "ammo", "strela", -1);
            TextureCache.CachedTexture ballistaAmmoTexture = myRenderer.textureCache.new ResourceTexture(R.drawable.strela_texture, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR);

            @Override
            public void update() {
                // Visits every shot the level currently lists, creating its node on first sight
                // and moving it on later updates.
                for (Level.Shot shot : ((Level) levelToDraw).allShots) {
                    SceneNode node = noTransparent.get(shot.bridgeY);
                    // On first sight the node is created with a zeroed matrix and only stored; it
                    // gets a position on the next update. Two shots with the same bridgeY share
                    // one node, and the one later in allShots sets its matrix last.
                    if (node == null) {
                        SceneNode ball = new SceneNode(shot.gunType == Level.GunType.Katapulta ? katapultaAmmoModel : ballistaAmmoModel, 0, shot.gunType == Level.GunType.Katapulta ? katapultaAmmoTexture : ballistaAmmoTexture, new float[16]);
                        addLine(shot.bridgeY, ball);
                    } else {
                        // position along the flight from start to hit point
                        Vector3 point = new Vector3(shot.start);
                        // The point moves linearly from start toward hitPosition. Example: start
                        // (0, 10, 2), hit (1, 20, 0), progress 0.5 gives v (0.5, 5, -1) and point
                        // (0.5, 15, 1).
                        Vector3 v = new Vector3(shot.hitPosition.getX() - shot.start.getX(), shot.hitPosition.getY() - shot.start.getY(), shot.hitPosition.getZ() - shot.start.getZ());
                        v.scale(shot.progress);
                        point.add(v);
                        // Size grows from 0.3 at progress 0 to 0.6 at progress 1, e.g. 0.45 at
                        // 0.5. The X rotation is the height times 5, so the shot at y 15 has a
                        // rotation of 75.
                        float sz = (shot.progress + 1) * 0.3f;
                        node.setModelMatrix(point.getX(), point.getY(), point.getZ(), sz, sz, sz, point.getY() * 5, 0, -90);
                        // A trail puff is dropped every other frame, flat on the plane mesh, with
                        // a random spin of 0 to 359.
                        if (frame % 2 == 0) {
                            SceneNode sled = new SceneNode(myRenderer.plane, 0, sledVistrelaTexture, point.getX(), point.getY(), point.getZ(), 0.3f, 0.3f, 0.3f, 90, random.nextInt(360), 0);
                            // Each puff gets its own colour array, because sledVistrela.update
                            // lowers its alpha in place; a shared array would fade all puffs
                            // together.
                            sled.color = new float[]{0.5f, 0.3f, 0.3f, 0.7f};
                            // Puffs are filed under the integer part of the shot's current Y, not
                            // under the bridge line.
                            sledVistrela.addLineTransparent((int) point.getY(), sled);
                        }
                    }
                }
            }

            @Override
            public void createLine(int lineY) {

            }

            @Override
            public Renderer.ShaderProgram getProgram() {
                return getAllPrograms(GameRenderer.this).textured_Ambilight_moveFromSide;
            }
        };
        /**
         * Owns no nodes of its own making; Ammo adds puffs to its transparent lists, and update
         * ages them.
         */
        SameModelsBatch sledVistrela = new SameModelsBatch() {
            @Override
            public void update() {
                // trail puffs grow and fade out, then are removed
                for (int z = transparent.size() - 1; z >= 0; z--) {
                    // Lists and nodes are walked from the end so that arr.remove(i) does not shift
                    // entries still to be visited.
                    ArrayList<SceneNode> arr = transparent.valueAt(z);
                    for (int i = arr.size() - 1; i >= 0; i--) {
                        SceneNode node = arr.get(i);
                        // Only nodes with the trail texture are aged; anything else in these lists
                        // is left as is.
                        if (node.texture == sledVistrelaTexture) {
                            Renderer.scale(1.01f, 1.01f, 1.01f, node.modelMatrix);
                            // Alpha starts at 0.7 and drops by 0.01 per update, so a puff is
                            // removed after about 70 updates, by which point it has grown about
                            // 1.01^70, roughly 2 times.
                            if ((node.color[3] -= 0.01f) < 0) {
                                arr.remove(i);
                            }
                        }
                    }
                }
            }

            @Override
            public void createLine(int lineY) {

            }

            @Override
            public Renderer.ShaderProgram getProgram() {
                return getAllPrograms(GameRenderer.this).textured_colored_moveFromSide;
            }

        };
    }

    /**
     * Reuses the rider's dragon node as the spark node: its texture, spark size and colour are
     * changed in place before it is queued in the iskri batch under lineY. Until newLevelCreated
     * restores it, the dragon node keeps the spark texture wherever else it is drawn.
     */
    public void addIskri(float lineY) {
        SceneNode dragon = girl.nodeDragon;
        dragon.texture = iskra;
        dragon.iskriSize = 200;
        dragon.color = colorDay;
        decorRenderer.iskri.addLine((int) lineY, dragon);
    }

    public void addWaterDrops() {
        for (int i = -5; i <= 5; i++) {
            SceneNode node = decorRenderer.groundSM.noTransparent.get((int) girlY + i);
            if (node != null) {
                SceneNode.NodeProgram dropsKey = SceneNode.NodeProgram.WaperDrops;
                // The drop list is kept as a node extra under the WaperDrops key; a tile without
                // one gets a fresh list, which putExtra then stores.
                ArrayList<float[]> rainDrops = (ArrayList<float[]>) node.getExtra(dropsKey);
                if (rainDrops == null) {
                    rainDrops = new ArrayList<>();
                }
                // Each tile gets its own new drop array holding the rider's X and Y followed by
                // 1.0, 0.1 and 100. It is inserted at index 0, so the newest drop comes first.
                rainDrops.add(0, new float[]{girlX, girlY, 1.0f, 0.1f, 100f});
                node.putExtra(dropsKey, rainDrops);
            }
        }
    }

    /**
     * One set of shader programs per renderer. Each program is named, then given its features
     * before any batch fetches it through getAllPrograms.
     */
    private class AllPrograms {
        Renderer.ShaderProgram textured;
        Renderer.ShaderProgram textured_colored_moveFromSide;
        Renderer.ShaderProgram iskri;
        Renderer.ShaderProgram pixelRainProgram;
        Renderer.ShaderProgram textured_water_moveFromSide;
        Renderer.ShaderProgram textured_moveFromSide;
        Renderer.ShaderProgram textured_water_pelena;
        Renderer.ShaderProgram textured_Colored_Subframes_SkipTransparent;

        Renderer.ShaderProgram textured_Colored_RedToTrasparency;
        Renderer.ShaderProgram texturedXY_SpotLight_Pelena;
        Renderer.ShaderProgram texturedXY_Ambilight_moveFromSide;
        Renderer.ShaderProgram textured_Pelena_SkipTransparent;
        Renderer.ShaderProgram textured_Colored_Pelena_SkipTransparent;
        Renderer.ShaderProgram textured_Colored_Pelena_Subframes;
        Renderer.ShaderProgram textured_Pelena_Subframes;
        Renderer.ShaderProgram textured_Ambilight_moveFromSide;
        Renderer.ShaderProgram textured_SpotLight_Pelena_SkipTransparent;
        Renderer.ShaderProgram textured_Ambilight_Pelena_Subframes;
        Renderer.ShaderProgram textured_Ambilight_Subframes;
        Renderer.ShaderProgram textured_Ambilight_SpotLight_Subframes;
        Renderer.ShaderProgram textured_Ambilight_SpotLight_Pelena_Subframes;
        Renderer.ShaderProgram textured_Colored_ColorModification;
        Renderer.ShaderProgram textured_Pelena_Subframes_Water;


        /**
         * Programs that call setLightTransform all get the same horizontEffectCenter and
         * horizontEffectPower arrays; pelenaDist, avgLight and deltaLight feed the fog and radial
         * gradient settings.
         */
        AllPrograms() {
            {
                textured = myRenderer.matrices.new ShaderProgram("textured");
                textured.enableTexCoordPlugin();
                textured_colored_moveFromSide = myRenderer.matrices.new ShaderProgram("textured_colored_moveFromSide");
                textured_colored_moveFromSide.enableTexCoordPlugin();
                textured_colored_moveFromSide.enableColor();
                textured_colored_moveFromSide.setLightTransform(horizontEffectCenter, horizontEffectPower);
                pixelRainProgram = myRenderer.matrices.new ShaderProgram("pixelRainProgram");
                pixelRainProgram.enablePointSprite();
                pixelRainProgram.enableAlphaDiscard();
                textured_water_moveFromSide = myRenderer.matrices.new ShaderProgram("textured_water_moveFromSide");
                textured_water_moveFromSide.enableTexCoordPlugin();
                textured_water_moveFromSide.enableTime();
                textured_water_moveFromSide.enableWaterDrops();
                textured_water_moveFromSide.setLightTransform(horizontEffectCenter, horizontEffectPower);
                textured_moveFromSide = myRenderer.matrices.new ShaderProgram("textured_moveFromSide");
                textured_moveFromSide.enableTexCoordPlugin();
                textured_moveFromSide.setLightTransform(horizontEffectCenter, horizontEffectPower);
                textured_water_pelena = myRenderer.matrices.new ShaderProgram("textured_water_pelena");
                textured_water_pelena.enableTexCoordPlugin();
                textured_water_pelena.enablePelenaSimple(pelenaDist);
                textured_water_pelena.enableTime();
                textured_Colored_Subframes_SkipTransparent = myRenderer.matrices.new ShaderProgram("textured_Colored_Subframes_SkipTransparent");
                textured_Colored_Subframes_SkipTransparent.enableTexCoordPlugin();
                textured_Colored_Subframes_SkipTransparent.enableColor();
                textured_Colored_Subframes_SkipTransparent.addProgressParam();
                textured_Colored_Subframes_SkipTransparent.enableAlphaDiscard();
                textured_Colored_RedToTrasparency = myRenderer.matrices.new ShaderProgram("textured_Colored_RedToTrasparency");
                textured_Colored_RedToTrasparency.enableColor();
                textured_Colored_RedToTrasparency.enableTexCoordPlugin();
                textured_Colored_RedToTrasparency.enableTransparency(new float[]{0, 0, 1}, 0.6f);
                texturedXY_SpotLight_Pelena = myRenderer.matrices.new ShaderProgram("texturedXY_SpotLight_Pelena");
                texturedXY_SpotLight_Pelena.enableVaryingCoord(3);
                texturedXY_SpotLight_Pelena.enablePointLights();
                texturedXY_SpotLight_Pelena.enablePelenaSimple(pelenaDist);
                texturedXY_Ambilight_moveFromSide = myRenderer.matrices.new ShaderProgram("texturedXY_Ambilight_moveFromSide");
                texturedXY_Ambilight_moveFromSide.enableVaryingCoord(3);
                texturedXY_Ambilight_moveFromSide.enableRadialGradient(avgLight, deltaLight);
                texturedXY_Ambilight_moveFromSide.setLightTransform(horizontEffectCenter, horizontEffectPower);
                textured_Pelena_SkipTransparent = myRenderer.matrices.new ShaderProgram("textured_Pelena_SkipTransparent");
                textured_Pelena_SkipTransparent.enableTexCoordPlugin();
                textured_Pelena_SkipTransparent.enableAlphaDiscard();
                textured_Pelena_SkipTransparent.enablePelenaSimple(pelenaDist);
                textured_Colored_Pelena_SkipTransparent = myRenderer.matrices.new ShaderProgram("textured_Colored_Pelena_SkipTransparent");
                textured_Colored_Pelena_SkipTransparent.enableTexCoordPlugin();
                textured_Colored_Pelena_SkipTransparent.enableColor();
                textured_Colored_Pelena_SkipTransparent.enableAlphaDiscard();
                textured_Colored_Pelena_SkipTransparent.enablePelenaSimple(pelenaDist);
                textured_Colored_Pelena_Subframes = myRenderer.matrices.new ShaderProgram("textured_Colored_Pelena_Subframes");
                textured_Colored_Pelena_Subframes.enableTexCoordPlugin();
                textured_Colored_Pelena_Subframes.enableColor();
                textured_Colored_Pelena_Subframes.addProgressParam();
                textured_Colored_Pelena_Subframes.enablePelenaSimple(pelenaDist);
                textured_Pelena_Subframes = myRenderer.matrices.new ShaderProgram("textured_Pelena_Subframes");
                textured_Pelena_Subframes.enableTexCoordPlugin();
                textured_Pelena_Subframes.enablePelenaSimple(pelenaDist);
                textured_Pelena_Subframes.addProgressParam();
                textured_Ambilight_moveFromSide = myRenderer.matrices.new ShaderProgram("textured_Ambilight_moveFromSide");
                textured_Ambilight_moveFromSide.enableTexCoordPlugin();
                textured_Ambilight_moveFromSide.enableRadialGradient(avgLight, deltaLight);
                textured_Ambilight_moveFromSide.setLightTransform(horizontEffectCenter, horizontEffectPower);
                textured_SpotLight_Pelena_SkipTransparent = myRenderer.matrices.new ShaderProgram("textured_SpotLight_Pelena_SkipTransparent");
                textured_SpotLight_Pelena_SkipTransparent.enableTexCoordPlugin();
                textured_SpotLight_Pelena_SkipTransparent.enableSpotLights();
                textured_SpotLight_Pelena_SkipTransparent.enablePelenaSimple(pelenaDist);
                textured_SpotLight_Pelena_SkipTransparent.enableAlphaDiscard();
                textured_Ambilight_Pelena_Subframes = myRenderer.matrices.new ShaderProgram("textured_Ambilight_Pelena_Subframes");
                textured_Ambilight_Pelena_Subframes.enableTexCoordPlugin();
                textured_Ambilight_Pelena_Subframes.enableRadialGradient(avgLight, deltaLight);
                textured_Ambilight_Pelena_Subframes.enablePelenaSimple(pelenaDist);
                textured_Ambilight_Pelena_Subframes.addProgressParam();
                textured_Ambilight_Subframes = myRenderer.matrices.new ShaderProgram("textured_Ambilight_Subframes");
                textured_Ambilight_Subframes.enableTexCoordPlugin();
                textured_Ambilight_Subframes.enableRadialGradient(avgLight, deltaLight);
                textured_Ambilight_Subframes.addProgressParam();
                textured_Ambilight_SpotLight_Subframes = myRenderer.matrices.new ShaderProgram("textured_Ambilight_SpotLight_Subframes");
                textured_Ambilight_SpotLight_Subframes.enableTexCoordPlugin();
                textured_Ambilight_SpotLight_Subframes.enableRadialGradient(avgLight, deltaLight);
                textured_Ambilight_SpotLight_Subframes.enableSpotLights();
                textured_Ambilight_SpotLight_Subframes.addProgressParam();
                textured_Ambilight_SpotLight_Pelena_Subframes = myRenderer.matrices.new ShaderProgram("textured_Ambilight_SpotLight_Pelena_Subframes");
                textured_Ambilight_SpotLight_Pelena_Subframes.enableTexCoordPlugin();
                textured_Ambilight_SpotLight_Pelena_Subframes.enableRadialGradient(avgLight, deltaLight);
                textured_Ambilight_SpotLight_Pelena_Subframes.enableSpotLights();
                textured_Ambilight_SpotLight_Pelena_Subframes.enablePelenaSimple(pelenaDist);
                textured_Ambilight_SpotLight_Pelena_Subframes.addProgressParam();
                // The only program built with the no-argument constructor; its features are
                // colour, texture coordinates and hue rotation.
                textured_Colored_ColorModification = myRenderer.matrices.new ShaderProgram();
                textured_Colored_ColorModification.enableColor();
                textured_Colored_ColorModification.enableTexCoordPlugin();
                textured_Colored_ColorModification.enableHueRotate();
                textured_Pelena_Subframes_Water = myRenderer.matrices.new ShaderProgram("textured_Pelena_Subframes_Water");
                textured_Pelena_Subframes_Water.enableTexCoordPlugin();
                textured_Pelena_Subframes_Water.enableTime();
                textured_Pelena_Subframes_Water.addProgressParam();
                textured_Pelena_Subframes_Water.enablePelenaSimple(pelenaDist);
                iskri = myRenderer.matrices.new ShaderProgram("iskri");
                iskri.enableSwirl();
                iskri.enableAlphaDiscard();
            }
        }
    }

    /**
     * Built during field initialization, before the constructor body. It reads pelenaDist,
     * avgLight and deltaLight, which are declared further down; this works because they are final
     * fields with constant initializers, so their values are fixed at compile time.
     */
    private AllPrograms allPrograms = new AllPrograms();

    /**
     * Returns the renderer's own program set, so every batch draws with the same program objects.
     */
    static AllPrograms getAllPrograms(GameRenderer gr) {
        return gr.allPrograms;
    }

    /**
     * Hands out the live colorDay array itself, not a copy.
     */
    static float[] getColorDay(GameRenderer gr) {
        return gr.colorDay;
    }

    /**
     * The camera is set up here; field initializers, including allPrograms, have already run when
     * this body executes.
     */
    GameRenderer(final ru.elvetec.gamelib.GameRenderer r) {
        super(r);
        // Equal min and max zoom pin the zoom distance at 170; BallistaPart1 and the other gun
        // batches use minZoom / 2 as their activation reach.
        r.minZoom = 170;
        r.maxZoom = 170;
        // Z is the up axis, matching setEye, which moves the eye along Y and sets a forward vector
        // pointing down toward negative Z.
        r.up = r.axisZ;
        r.fpsCounter.quality = 0;
        zaSpinoyDist = 14;
        // Transparent batches default to the coloured program; this must follow the creation of
        // allPrograms, which the field order already guarantees.
        programForTransparent = allPrograms.textured_colored_moveFromSide;
    }

    {
        // Ground and water sit at z -1. The later declaration of these fields has no initializer,
        // so these values are not overwritten.
        groundZ = -1;
        waterZ = -1;
    }

    /**
     * Constant inputs to AllPrograms: the fog distance and the radial gradient's average and
     * spread.
     */
    final float pelenaDist = 1.99f, avgLight = 1, deltaLight = 0.7f;
    private float groundZ, waterZ;

    static float getGroundZ(GameRenderer gr) {
        return gr.groundZ;
    }

    static float getWaterZ(GameRenderer gr) {
        return gr.waterZ;
    }

    /**
     * Light data per line: lights holds the one light placed on each line, and lightsNear lists,
     * for each line, the lights within reach of it, nearest first.
     */
    private class SpotLights extends SameModelsBatch {
        SparseArray<float[]> lights = new SparseArray<>();
        SparseArray<ArrayList<float[]>> lightsNear = new SparseArray<>();

        /**
         * Creates an empty list the first time a line is asked for, so callers never get null.
         */
        private ArrayList<float[]> get(int lineY) {
            if (lightsNear.get(lineY) == null)
                lightsNear.put(lineY, new ArrayList<float[]>());
            return lightsNear.get(lineY);
        }

        /**
         * Registers a light of the given colour and radius on lineY and lists it on every line
         * within color_radius of it. The integer line is stored as a float in slot 1.
         */
        void addLight(float x, int lineY, float z, float color[], float radius, int color_radius) {
            // layout: x, line, z, radius, r, g, b, a
            float light[] = new float[]{x, lineY, z, radius, color[0], color[1], color[2], color[3]};
            {
                // Reusing the stored array keeps one identity per line, which lets the contains
                // check below spot lists that already hold it.
                if (lights.get(lineY) != null) {
                    // A line holds one light. A second light on the same line overwrites the
                    // stored array in place, so lists that already hold that array see the new
                    // values and are not given it twice.
                    System.arraycopy(light, 0, lights.get(lineY), 0, 8);
                    light = lights.get(lineY);
                } else {
                    lights.put(lineY, light);
                }
            }
            // register the light on nearby lines, nearest lights first
            for (int i = lineY - color_radius; i <= lineY + color_radius; i++) {
                ArrayList<float[]> lineLights = lightsNear.get(i);
                if (lineLights == null) {
                    // Lines before startDraw get no new list; they still receive the light if a
                    // list already exists for them.
                    if (i < startDraw)
                        continue;
                    lineLights = new ArrayList<>();
                    lightsNear.put(i, lineLights);
                }
                if (!lineLights.contains(light)) lineLights.add(light);
                // The comparator is shared, so referenceY must be set to the line being sorted
                // before each sort; the list is re-sorted after every light added.
                nearFirstComparator.referenceY = i;
                Collections.sort(lineLights, nearFirstComparator);
            }
        }

        /**
         * Drops all per-line light data at once.
         */
        @Override
        public void clear() {
            lightsNear.clear();
            lights.clear();
        }

        /**
         * Removes only this line's own light and near list; lists of neighbouring lines keep their
         * references to the removed light array.
         */
        @Override
        public void removeLine(int lineY) {
            lights.remove(lineY);
            lightsNear.remove(lineY);
        }

        @Override
        public void createLine(int lineY) {
            if (lightsNear.get(lineY) == null)
                lightsNear.put(lineY, new ArrayList<float[]>());
        }

        /**
         * No shader program is attached; this batch only carries the light data built by addLight.
         */
        @Override
        public Renderer.ShaderProgram getProgram() {
            return null;
        }
    }

    /**
     * Level decor: the backdrop, the finish text, water tiles, walls with bushes and nests, and
     * the spark batch that addIskri fills.
     */
    class DecorRenderer {
        float groundColor[] = new float[]{0.6f, 0.6f, 0.6f, 1f};
        int roadSize = 5;
        Horizont horizont = new Horizont();
        public FINISHText finishText = new FINISHText();

        /**
         * The word FINISH drawn as sparks at the end of the level.
         */
        class FINISHText {
            private Model3D winIscri = new Model3D();

            class WinTextInPosition extends SceneNode {
                public WinTextInPosition() {
                    super(winIscri, 0, iskra, new float[16]);
                    // The colour is picked once, when the node is built, so it stays the same for
                    // the whole life of this text.
                    color = ColorPicker.randomColor();
                }
            }

            private WinTextInPosition winTextInPosition;

            FINISHText() {
                // The text mesh has to be built before the node that wraps it.
                winIscri.loadText("FINISH", 300);
                winTextInPosition = new WinTextInPosition();
                winTextInPosition.iskriSize = 200;
            }

            void draw() {
                // Placed each draw at x 0, y equal to the level size and z 2, so it follows
                // levelSize if the level changes.
                winTextInPosition.setModelMatrix(0, ((Level) levelToDraw).levelSize, 2, 1, 1, 1, 0, 0, 0);
                getAllPrograms(GameRenderer.this).iskri.drawNode(winTextInPosition);
            }
        }

        /**
         * Water tiles under the road, drawn with the water program that also reads the drops from
         * addWaterDrops.
         */
        class GroundSM extends SameModelsBatch {
            TextureCache.CachedTexture texture;
            TextureCache.CachedTexture waterTexture = myRenderer.textureCache.new ResourceTexture(R.drawable.water2, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR);

            @Override
            public void createLine(int lineY) {
                texture = waterTexture;
                if (lineY % roadSize == 0) {
                    addLine(lineY, new SceneNode(getGameRenderer().myRenderer.plane, 0, texture, 0, lineY, getWaterZ(GameRenderer.this), roadSize * 1.2f, roadSize, roadSize, 0, 0, 0));
                }
            }

            @Override
            public Renderer.ShaderProgram getProgram() {
                return getAllPrograms(GameRenderer.this).textured_water_moveFromSide;
            }
        }

        /**
         * Road walls, with random bushes and nests, built every 30 lines.
         */
        SameModelsBatch walls = new SameModelsBatch() {
            TextureCache.CachedTexture wallsTexture = myRenderer.textureCache.new ResourceTexture(R.drawable.stone0_texture, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR);
            Model3D wallsModel = new Model3D(myRenderer.meshLoader, "walls", "wall_", 1f, 0);
            TextureCache.CachedTexture gnezdoTexture = myRenderer.textureCache.new ResourceTexture(R.drawable.nest, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR);
            Model3D gnezdoModel = new Model3D(myRenderer.meshLoader, "walls", "gnezdo", 0.2f, -1);
            int roadSizeY = 30;
            float roadSizeX = 5;
            // The model scale is 30 × 0.005 = 0.15.
            float size = roadSizeY * 0.005f;
            Model3D wallDecorModels[] = new Model3D[]{
                    new Model3D(myRenderer.meshLoader, "walls", "kust1_", 1f, 0),
                    new Model3D(myRenderer.meshLoader, "walls", "kust2", 0.95f, -1),
                    new Model3D(myRenderer.meshLoader, "walls", "kust3", 1f, -1),
                    new Model3D(myRenderer.meshLoader, "walls", "kust4", 1f, -1),
                    new Model3D(myRenderer.meshLoader, "walls", "ivi_1", 0.9f, -1)
            };
            TextureCache.CachedTexture wallDecorTextures[] = new TextureCache.CachedTexture[]{
                    myRenderer.textureCache.new ResourceTexture(R.drawable.kust, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
                    myRenderer.textureCache.new ResourceTexture(R.drawable.kust_2, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
                    myRenderer.textureCache.new ResourceTexture(R.drawable.kust_3_texture, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
                    myRenderer.textureCache.new ResourceTexture(R.drawable.kust_4_1, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
                    myRenderer.textureCache.new ResourceTexture(R.drawable.ivi1texture, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
            };

            @Override
            public void createLine(int lineY) {
                if (lineY % roadSizeY == 0) {
                    // Because 30 is a multiple of 6, lineY % 6 is always 0 on lines that pass the
                    // check. Walls stand at x -2.5 and +2.5, turned 90 and -90 to face the road.
                    SceneNode left = new SceneNode(wallsModel, lineY % 6, wallsTexture, -roadSizeX / 2, lineY, getGroundZ(GameRenderer.this), size, size, size, 0, 0, 90);
                    addLine(lineY, left);
                    SceneNode right = new SceneNode(wallsModel, lineY % 6, wallsTexture, roadSizeX / 2, lineY, getGroundZ(GameRenderer.this), size, size, size, 0, 0, -90);
                    // Each extra node is filed under its own key, lineY + 1 to lineY + 4, so nodes
                    // on the same wall line do not share a key.
                    addLine(lineY + 1, right);
                    if (random.nextInt(100) < 50) {
                        // One index picks both model and texture, so wallDecorModels and
                        // wallDecorTextures must keep the same length and order.
                        int i = random.nextInt(wallDecorModels.length);
                        // Each bush has a 50% chance per wall and reuses that wall's matrix, so it
                        // sits and turns with it.
                        addLine(lineY + 2, new SceneNode(wallDecorModels[i], 0, wallDecorTextures[i], left.modelMatrix));
                    }
                    if (random.nextInt(100) < 50) {
                        int i = random.nextInt(wallDecorModels.length);
                        addLine(lineY + 3, new SceneNode(wallDecorModels[i], 0, wallDecorTextures[i], right.modelMatrix));
                    }

                    // a nest on a random side of the road
                    if (random.nextInt(100) < 30) {
                        // 30% chance of a nest; m picks the side, giving x ±2.5, a turn of ±90 and
                        // z groundZ + 2, which is 1.
                        int m = random.nextBoolean() ? 1 : -1;
                        SceneNode gnezdo = new SceneNode(gnezdoModel, 0, gnezdoTexture, m * roadSizeX / 2, lineY, getGroundZ(GameRenderer.this) + 2, size, size, size, 0, 0, 90 * m);
                        addLine(lineY + 4, gnezdo);
                    }
                }
            }

            @Override
            public Renderer.ShaderProgram getProgram() {
                return getAllPrograms(GameRenderer.this).textured_moveFromSide;
            }

        };
        /**
         * Gets no nodes from createLine; its contents come only from addIskri and are drawn with
         * the swirl spark program.
         */
        SameModelsBatch iskri = new SameModelsBatch() {

            @Override
            public void createLine(int lineY) {

            }

            @Override
            public Renderer.ShaderProgram getProgram() {
                return getAllPrograms(GameRenderer.this).iskri;
            }
        };
        GroundSM groundSM = new GroundSM();

        final GameRenderer getGameRenderer() {
            return GameRenderer.this;
        }

    }

    /**
     * The renderer itself builds no per-line content; the batches above handle that.
     */
    @Override
    public void createLine(int lineY) {

    }

    @Override
    public void removeLine(int lineY) {

    }

    /**
     * The rider: dragon, dress and skin meshes, animated by frame pairs and drawn under one shared
     * transform.
     */
    private class GirlToDraw {
        float turnX, turnY;
        float[] girlMatrix = new float[16];
        float size = 0.004f;
        Model3D dragon = new Model3D(myRenderer.meshLoader, "dragon", "dragon_", size, 1);
        Model3D dress = new Model3D(myRenderer.meshLoader, "dragon", "dress_", size, 1);
        Model3D skin = new Model3D(myRenderer.meshLoader, "dragon", "skin_", size, 1);
        TextureCache.CachedTexture dragonTexture = myRenderer.textureCache.new ResourceTexture(R.drawable.dragon_texture);
        TextureCache.CachedTexture dressTexture = myRenderer.textureCache.new ResourceTexture(R.drawable.girl_olka_0);
        TextureCache.CachedTexture skinTexture = myRenderer.textureCache.new ResourceTexture(R.drawable.girl_texture);
        /**
         * All three nodes use girlMatrix as their model matrix, so setGirlMatrix moves them
         * together.
         */
        SceneNode nodeDragon = new SceneNode(dragon, 0, dragonTexture, girlMatrix);
        SceneNode nodeDress = new SceneNode(dress, 0, dressTexture, girlMatrix);
        SceneNode nodeSkin = new SceneNode(skin, 0, skinTexture, girlMatrix);

        private void setGirlMatrix() {
            // During play, the turn is held at 0. After a loss it eases 10% per frame toward the
            // hero's turn: for a target of 90, it goes 9, 17.1, 24.4 and so on. After a win, the
            // last turn is kept.
            if (!levelToDraw.isGameOver) {
                turnX = turnY = 0;
            } else if (!levelToDraw.isWin) {
                turnX += (((Level.Girl) levelToDraw.gameHero).turnX - turnX) * 0.1f;
                turnY += (((Level.Girl) levelToDraw.gameHero).turnY - turnY) * 0.1f;
            }
            int oldFrame = nodeDragon.frame0;
            animateNode(nodeDragon, 0.1f);
            // wing flap sound when the animation reaches frame 4
            if (nodeDragon.frame0 == 4 && oldFrame != 4) {
                // The oldFrame check makes the sound fire once per wing cycle, as the animation
                // enters frame 4, and only while play is in progress and the game is not over.
                if (levelToDraw.isPlayInProgress() && !levelToDraw.isGameOver)
                    GameApplication.getMainActivity().getSound().playSoundAt(GameActivity.FLY, 0.2f, 1);
            }
            animateNode(nodeDress, 0.1f);
            // The skin copies the dress's frames and progress instead of animating itself, so the
            // two meshes never drift apart.
            nodeSkin.progressFrom_0_to_1 = nodeDress.progressFrom_0_to_1;
            nodeSkin.frame0 = nodeDress.frame0;
            nodeSkin.frame1 = nodeDress.frame1;
            // The angle 180 turns the rider around; the scale is 1 because each model was already
            // scaled by 0.004 when loaded.
            Renderer.setTransform(girlMatrix, girlX, girlY, girlZ, turnX, turnY, 180, 1, 1, 1);
        }

        /**
         * Advances blending progress and, when it passes 1, moves to the next frame pair. Example
         * with 3 meshes: frame0 1 and frame1 2 become 2 and 0, and progress 1.05 becomes about
         * 0.05. Only one frame is stepped per call.
         */
        void animateNode(SceneNode node, float speed) {
            if ((node.progressFrom_0_to_1 += speed) > 1) {
                node.progressFrom_0_to_1 %= 1;
                node.frame1 = (node.frame0 = node.frame1) + 1;
                node.frame1 %= node.model3D_0.meshes.size();
            }
        }

        public void drawNoTransparent() {
            // While meshes are still loading, nothing is drawn, and the animation and transform
            // are not advanced either.
            if (!myRenderer.meshLoader.isIdle()) {
                return;
            }
            setGirlMatrix();
            getAllPrograms(GameRenderer.this).textured_Ambilight_Subframes.drawNode(nodeDragon);
            getAllPrograms(GameRenderer.this).textured_Ambilight_Subframes.drawNode(nodeDress);
            getAllPrograms(GameRenderer.this).textured_Ambilight_Subframes.drawNode(nodeSkin);
        }

        /**
         * Nothing transparent is drawn for the rider.
         */
        public void drawTransparent() {
        }
    }

    /**
     * Builds each helper once; repeated calls keep the existing objects. This has to run before
     * newLevelCreated and the draw methods, which use these objects without null checks.
     */
    @Override
    public void createAll() {
        if (decorRenderer == null) {
            decorRenderer = new DecorRenderer();
        }
        if (pregradiRenderer == null) {
            pregradiRenderer = new PregradiRenderer();
        }
        if (girl == null) {
            girl = new GirlToDraw();
        }
    }

    /**
     * Restores the dragon texture that addIskri swaps out for the spark texture.
     */
    @Override
    public void newLevelCreated() {
        girl.nodeDragon.texture = girl.dragonTexture;
    }

    /**
     * Only the finish text is drawn here; everything else goes through drawSameModels.
     */
    @Override
    public void draw() {
        decorRenderer.finishText.draw();
    }

    /**
     * Order: backdrop first, then the rider with culling off so both faces show, then culling back
     * on for the base class to draw the batches.
     */
    @Override
    public void drawSameModels(ArrayList<Object[]> sms) {
        decorRenderer.horizont.draw();
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        girl.drawNoTransparent();
        girl.drawTransparent();
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        super.drawSameModels(sms);
    }

    @Override
    public void setEye() {
        // The eye trails the rider by 4 lines but never goes below y 1: girlY 3 gives eye y 1,
        // girlY 20 gives 16. The forward vector is normalized because it is set with length √26.
        myRenderer.eye.set(0, Math.max(1, girlY - 4), 1);
        myRenderer.forward.set(0, 5, -1);
        myRenderer.forward.normalize();
        // Keeps the horizon effect 20 lines ahead of the eye (y 36 for an eye at 16), written into
        // the array the programs share.
        horizontEffectCenter[1] = myRenderer.eye.getY() + 20;
    }

    /**
     * A fixed, normalized light direction of (3, -1, -1).
     */
    @Override
    public void setLight() {
        myRenderer.matrices.lightPosition.set(3, -1, -1);
        myRenderer.matrices.lightPosition.normalize();
    }
}
