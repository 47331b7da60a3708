package in.co.lanrano.fileaway.core;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

final class PdfPageEvents extends PdfPageEventHelper {
	Phrase header;
	final PdfCreator owner;

	PdfPageEvents(PdfCreator owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onOpenDocument(PdfWriter writer, Document document) {
		// header is only assigned here; onEndPage expects this to have run first.
		header = new Phrase("My Header", owner.titleFont);
	}

	// Draws the header above and the page number below the "art" box
	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		Rectangle rectangle = writer.getBoxSize("art");
		// x is the midpoint of getLeft() and getRight(); y is 18 above getTop() or below getBottom().
		ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER, header, (rectangle
				.getLeft() + rectangle.getRight()) / 2, rectangle.getTop() + 18, 0);
		ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER, new Phrase(String.format("page %d",
				writer.getPageNumber()), owner.headerFont), (rectangle.getLeft() + rectangle.getRight()) / 2,
				rectangle.getBottom() - 18, 0);
	}
}
