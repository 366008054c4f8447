/*
 * A 300 by 220 by 60 box centred on the model origin.
 */
package asd.kids_games.dragon_rider.Models.dragon;

import asd.kids_games.dragon_rider.Models.Box;

public class dragon_1 extends Box { public dragon_1() { super(150f, 110f, 30f); } }
