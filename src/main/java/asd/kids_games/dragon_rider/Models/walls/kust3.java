/*
 * A 10 by 5 by 5 box centred at (0, 0, 16.5).
 */
package asd.kids_games.dragon_rider.Models.walls;

import asd.kids_games.dragon_rider.Models.Box;

public class kust3 extends Box { public kust3() { super(5f, 2.5f, 2.5f, 0f, 0f, 16.5f); } }
