/*
 * Adds no members, so any Document is just a Controller.
 */
package in.co.lanrano.acf;

public interface Document extends Controller {
}
