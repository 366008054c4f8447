/*
 * Declares an empty public class with no fields or methods.
 */
package ru.elvetec.gamelib;

public class PlaceholderStub {
}
