/*
 * An 8 by 6 by 7 box centred at (0, 0, 17.5).
 */
package asd.kids_games.dragon_rider.Models.walls;

import asd.kids_games.dragon_rider.Models.Box;

public class kust1_0 extends Box { public kust1_0() { super(4f, 3f, 3.5f, 0f, 0f, 17.5f); } }
