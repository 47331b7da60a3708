/*
 * Holds the datetime text of one faItemTags row while that row is imported.
 */
package in.co.lanrano.fileaway;

public final class FaItemTagTime {

    public FaItemTagTime(FaItemTagsImporter importer) {
        this.importer = importer;
    }

    public String time;
    final FaItemTagsImporter importer;
}
