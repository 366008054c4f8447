/*
 * A thin bar, 2.4 long in x and 0.16 across, centred on the origin.
 */
package asd.kids_games.dragon_rider.Models.ammo;

import asd.kids_games.dragon_rider.Models.Box;

public class strela extends Box { public strela() { super(1.2f, 0.08f, 0.08f); } }
