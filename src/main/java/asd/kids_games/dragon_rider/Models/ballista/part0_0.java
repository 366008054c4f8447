/*
 * A 1500 by 1200 by 400 box whose bottom face lies at z 0.
 */
package asd.kids_games.dragon_rider.Models.ballista;

import asd.kids_games.dragon_rider.Models.Box;

public class part0_0 extends Box { public part0_0() { super(750f, 600f, 200f, 0f, 0f, 200f); } }
