/*
 * A 24 by 24 by 10 box spanning z 3 to 13.
 */
package asd.kids_games.dragon_rider.Models.walls;

import asd.kids_games.dragon_rider.Models.Box;

public class gnezdo extends Box { public gnezdo() { super(12f, 12f, 5f, 0f, 0f, 8f); } }
