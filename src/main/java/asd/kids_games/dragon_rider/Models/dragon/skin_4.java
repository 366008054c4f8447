/*
 * A cube 32 units on each side, centred at (0, 10, 116).
 */
package asd.kids_games.dragon_rider.Models.dragon;

import asd.kids_games.dragon_rider.Models.Box;

public class skin_4 extends Box { public skin_4() { super(16f, 16f, 16f, 0f, 10f, 116f); } }
