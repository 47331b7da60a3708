package in.co.lanrano.fileaway.core;

import android.util.Log;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public final class PdfCreator {
	/**
	 * Package-visible because PdfPageEvents reads these through its owner.
	 */
	static Font titleFont = new Font(Font.TIMES_ROMAN, 30f, Font.BOLD | Font.UNDERLINE, Color.RED);
	static Font headerFont = new Font(Font.TIMES_ROMAN, 22f, Font.BOLD, Color.GREEN);
	private String path;
	private static Font sectionFont = new Font(Font.TIMES_ROMAN,
			18f, Font.BOLD);
	private static Font centeredFont = new Font(Font.TIMES_ROMAN,
			18f, Font.BOLD | Font.UNDERLINE);
	private static Font bodyFont = new Font(Font.TIMES_ROMAN,
			12f, Font.NORMAL, Color.RED);
	private static Font labelFont = new Font(Font.TIMES_ROMAN, 16f,
			Font.BOLD);
	private static Font captionFont = new Font(Font.TIMES_ROMAN, 12f,
			Font.BOLD);

	public PdfCreator(String path) {
		this.path = path;
	}

	// Writes one page per item with the contact name, card id and card image; false when an image
	// could not be read or the file could not be written
	public final boolean writePdf(ArrayList items) {
		Document document = new Document(PageSize.A4);
		boolean written = false;
		try {
			File pdfFile = new File(path);
			OutputStream outputStream = new FileOutputStream(pdfFile);
			PdfWriter writer = PdfWriter.getInstance(document, outputStream);
			int lm = (int) document.getPageSize().getLeft();
			int bm = (int) document.getPageSize().getBottom();
			int rm = (int) document.getPageSize().getRight();
			int tm = (int) document.getPageSize().getTop();
			Log.v("PDF", "lm " + lm + " rm " + rm + " tm " + tm + " bm " + bm);
			// Insets the four values by 36 each, the top by 10 more; lm 36 and tm 806 give 72 and
			// 760.
			Rectangle art = new Rectangle(lm + 36, bm + 36, rm - 36, tm - 36 - 10);

			PdfPageEvents pageEvents = new PdfPageEvents(this);

			writer.setBoxSize("art", art);
			writer.setPageEvent(pageEvents);

			document.open();

			// An empty list still runs open() and close() with no items added.
			for (int pageNumber = 0; pageNumber < items.size(); pageNumber++) {
				// Called before every item but the first, so n items make n-1 calls.
				if (pageNumber > 0)
					document.newPage();
				FaItem item = (FaItem) items.get(pageNumber);
				Image cardImage = Image.getInstance(item.localPath);
				cardImage.setAlignment(Image.MIDDLE);
				cardImage.scaleToFit(document.getPageSize().getWidth() - 100,
						document.getPageSize().getHeight());
				document.add(new Paragraph(String.format(
						"Contact Name : %s", item.sortKey), sectionFont));

				// %d needs an integral id, otherwise format throws.
				document.add(new Paragraph(String.format(
						"Card Id : %d", item.id), sectionFont));
				document.add(cardImage);
			}
			written = true;
		} catch (DocumentException ade) {
			Log.e("PDFCreator", "DocumentException:" + ade);
		} catch (IOException ioe) {
			Log.e("PDFCreator", "ioException:" + ioe);
		} finally {
			// Runs on success and after either caught exception. A document that got no page
			// throws here, and is not written either.
			try {
				document.close();
			} catch (ExceptionConverter ec) {
				Log.e("PDFCreator", "close:" + ec);
				written = false;
			}
		}
		return written;
	}
}
