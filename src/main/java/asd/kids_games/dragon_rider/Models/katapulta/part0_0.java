/*
 * A 1500 by 1300 by 500 box whose bottom face lies at z 0.
 */
package asd.kids_games.dragon_rider.Models.katapulta;

import asd.kids_games.dragon_rider.Models.Box;

public class part0_0 extends Box { public part0_0() { super(750f, 650f, 250f, 0f, 0f, 250f); } }
