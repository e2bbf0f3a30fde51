/*
 * Declares an empty package-private class with no fields or methods.
 */
package edu.belsavel.CoSI;

class BackingObjects$1 {}
