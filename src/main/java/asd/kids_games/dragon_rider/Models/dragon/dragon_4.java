/*
 * A 270 by 220 by 60 box centred on the model origin.
 */
package asd.kids_games.dragon_rider.Models.dragon;

import asd.kids_games.dragon_rider.Models.Box;

public class dragon_4 extends Box { public dragon_4() { super(135f, 110f, 30f); } }
