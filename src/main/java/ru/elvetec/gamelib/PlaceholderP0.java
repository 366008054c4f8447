/*
 * Declares an empty package-private class; it holds no state or behaviour.
 */
package ru.elvetec.gamelib;

class PlaceholderP0 {
}
