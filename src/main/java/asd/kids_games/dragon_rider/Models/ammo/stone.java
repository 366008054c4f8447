/*
 * A cube 12 units on each side, centred on the model origin.
 */
package asd.kids_games.dragon_rider.Models.ammo;

import asd.kids_games.dragon_rider.Models.Box;

public class stone extends Box { public stone() { super(6f, 6f, 6f); } }
