/*
 * Carries one imported faItems row: its new database id and its collected contact text.
 */
package in.co.lanrano.fileaway;

public final class FaItemsImportRow {

    public FaItemsImportRow(FaItemsImporter importer) {
        this.importer = importer;
    }

    public String contacts;
    public int newId;
    final FaItemsImporter importer;
}
