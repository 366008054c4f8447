/*
 * A 0.9 by 0.9 by 0.7 box, bottom at z 0, off-centre.
 */
package asd.kids_games.dragon_rider.Models.nebo_gori_oblaka;

import asd.kids_games.dragon_rider.Models.Box;

public class gori extends Box { public gori() { super(0.45f, 0.45f, 0.35f, 1.3f, 0.75f, 0.35f); } }
