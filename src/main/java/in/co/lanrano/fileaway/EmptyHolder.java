/*
 * Declares a final class with no fields, methods or constructors of its own.
 */
package in.co.lanrano.fileaway;

public final class EmptyHolder {

}
