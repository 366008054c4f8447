/*
 * A 60 by 44 by 70 box centred at (0, 10, 65).
 */
package asd.kids_games.dragon_rider.Models.dragon;

import asd.kids_games.dragon_rider.Models.Box;

public class dress_1 extends Box { public dress_1() { super(30f, 22f, 35f, 0f, 10f, 65f); } }
