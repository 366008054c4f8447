/*
 * A 500 by 500 by 400 box centred at (-900, 0, 900).
 */
package asd.kids_games.dragon_rider.Models.katapulta;

import asd.kids_games.dragon_rider.Models.Box;

public class part2_0 extends Box { public part2_0() { super(250f, 250f, 200f, -900f, 0f, 900f); } }
