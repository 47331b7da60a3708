/*
 * An empty final class: no fields or methods, and it cannot be subclassed.
 */
package in.co.lanrano.fileaway.core;

public final class FaAlarm {
}
