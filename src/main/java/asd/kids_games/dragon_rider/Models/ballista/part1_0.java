/*
 * A 2000 by 240 by 240 bar centred at (200, 0, 520).
 */
package asd.kids_games.dragon_rider.Models.ballista;

import asd.kids_games.dragon_rider.Models.Box;

public class part1_0 extends Box { public part1_0() { super(1000f, 120f, 120f, 200f, 0f, 520f); } }
