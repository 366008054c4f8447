/*
 * Declares a package-private class with no members of its own.
 */
package ru.elvetec.gamelib;

class EmptyStubK0 {
}
