/*
 * A 0.6 by 0.6 by 1.5 box spanning z -2.85 to -1.35.
 */
package asd.kids_games.dragon_rider.Models.bridge;

import asd.kids_games.dragon_rider.Models.Box;

public class kolonna extends Box { public kolonna() { super(0.3f, 0.3f, 0.75f, 0f, 0f, -2.1f); } }
