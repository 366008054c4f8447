/*
 * A 24 by 0.8 by 10 slab centred at (0, -4.2, 8).
 */
package asd.kids_games.dragon_rider.Models.walls;

import asd.kids_games.dragon_rider.Models.Box;

public class ivi_1 extends Box { public ivi_1() { super(12f, 0.4f, 5f, 0f, -4.2f, 8f); } }
