/*
 * Holds two strings as a plain pair with package access.
 */
package alib;

class StringPair {
    String first;
    String second;
}
