/*
 * An 8.6 by 0.72 by 0.72 bar centred at z -1.43.
 */
package asd.kids_games.dragon_rider.Models.bridge;

import asd.kids_games.dragon_rider.Models.Box;

public class up extends Box { public up() { super(4.3f, 0.36f, 0.36f, 0f, 0f, -1.43f); } }
