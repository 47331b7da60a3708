/*
 * Plain holder for a file's id, kind, name and path; id starts at -1.
 */
package in.co.lanrano.fileaway.core;

public final class FileRecord {

    public FileRecord() {
        id = -1;
    }

    public int id;
    public int kind;
    public String name;
    public String path;
}
