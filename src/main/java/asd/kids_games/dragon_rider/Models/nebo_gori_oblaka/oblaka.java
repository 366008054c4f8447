/*
 * A 3.4 by 3.4 by 1.1 box spanning z -0.2 to 0.9.
 */
package asd.kids_games.dragon_rider.Models.nebo_gori_oblaka;

import asd.kids_games.dragon_rider.Models.Box;

public class oblaka extends Box { public oblaka() { super(1.7f, 1.7f, 0.55f, 0f, 0f, 0.35f); } }
