/*
 * A 300 by 1800 by 160 box centred at (700, 0, 520).
 */
package asd.kids_games.dragon_rider.Models.ballista;

import asd.kids_games.dragon_rider.Models.Box;

public class part2_0 extends Box { public part2_0() { super(150f, 900f, 80f, 700f, 0f, 520f); } }
