/*
 * A 2200 by 240 by 240 bar centred at (0, 0, 650).
 */
package asd.kids_games.dragon_rider.Models.katapulta;

import asd.kids_games.dragon_rider.Models.Box;

public class part1_0 extends Box { public part1_0() { super(1100f, 120f, 120f, 0f, 0f, 650f); } }
