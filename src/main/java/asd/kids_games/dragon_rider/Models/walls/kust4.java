/*
 * A 6 by 6 by 10 box centred at (0, 0, 19).
 */
package asd.kids_games.dragon_rider.Models.walls;

import asd.kids_games.dragon_rider.Models.Box;

public class kust4 extends Box { public kust4() { super(3f, 3f, 5f, 0f, 0f, 19f); } }
