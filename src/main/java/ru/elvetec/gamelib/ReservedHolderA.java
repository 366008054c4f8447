/*
 * Declares an empty package-private class with no fields or methods.
 */
package ru.elvetec.gamelib;

class ReservedHolderA {
}
