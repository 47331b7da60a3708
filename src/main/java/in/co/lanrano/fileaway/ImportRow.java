/*
 * Holds the matching or inserted attribute-value id for one imported row.
 */
package in.co.lanrano.fileaway;

final class ImportRow
{
	int insertedId;
	final TagsImporter importer;

	ImportRow(TagsImporter importer)
	{
		this.importer = importer;
	}
}
