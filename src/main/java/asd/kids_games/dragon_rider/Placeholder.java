/*
 * Declares an empty final class with no fields or methods.
 */
package asd.kids_games.dragon_rider;

public final class Placeholder {}
