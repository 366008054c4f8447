/*
 * A 200 by 6.6 by 14 box whose bottom face lies at z 0.
 */
package asd.kids_games.dragon_rider.Models.walls;

import asd.kids_games.dragon_rider.Models.Box;

public class wall_0 extends Box { public wall_0() { super(100f, 3.3f, 7f, 0f, 0f, 7f); } }
