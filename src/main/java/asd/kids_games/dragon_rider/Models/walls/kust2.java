/*
 * A cube 7 units on each side, centred at z 18.5.
 */
package asd.kids_games.dragon_rider.Models.walls;

import asd.kids_games.dragon_rider.Models.Box;

public class kust2 extends Box { public kust2() { super(3.5f, 3.5f, 3.5f, 0f, 0f, 18.5f); } }
