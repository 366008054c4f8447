/*
 * Declares an empty package-private class with no members.
 */
package ru.elvetec.gamelib;

class ReservedStubD { }
