/*
 * A 230 by 220 by 60 box centred on the model origin.
 */
package asd.kids_games.dragon_rider.Models.dragon;

import asd.kids_games.dragon_rider.Models.Box;

public class dragon_3 extends Box { public dragon_3() { super(115f, 110f, 30f); } }
