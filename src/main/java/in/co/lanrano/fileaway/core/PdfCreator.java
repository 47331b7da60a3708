package in.co.lanrano.fileaway.core;

import android.util.Log;

import com.a.b.aj;
import com.a.b.ak;
import com.a.b.am;
import com.a.b.d_2;
import com.a.b.f.ez;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public final class PdfCreator {
	/**
	 * Package-visible because PdfPageEvents reads these through its owner.
	 */
	static com.a.b.o titleFont = new com.a.b.o(com.a.b.p.TIMES_ROMAN, 30f, 5, d_2.f);
	static com.a.b.o headerFont = new com.a.b.o(com.a.b.p.TIMES_ROMAN, 22f, 1, d_2.j);
	private String path;
	private static com.a.b.o sectionFont = new com.a.b.o(com.a.b.p.TIMES_ROMAN,
			18f, 1);
	private static com.a.b.o centeredFont = new com.a.b.o(com.a.b.p.TIMES_ROMAN,
			18f, 5);
	private static com.a.b.o bodyFont = new com.a.b.o(com.a.b.p.TIMES_ROMAN,
			12f, 0, d_2.f);
	private static com.a.b.o labelFont = new com.a.b.o(com.a.b.p.TIMES_ROMAN, 16f,
			1);
	private static com.a.b.o captionFont = new com.a.b.o(com.a.b.p.TIMES_ROMAN, 12f,
			1);

	public PdfCreator(String p) {
		path = p;
	}

	// Writes one page per item with the contact name, card id and card image
	public final void writePdf(ArrayList items) {
		com.a.b.j document = new com.a.b.j(aj.k, (byte) 0);
		try {
			File pdfFile = new File(path);
			OutputStream outputStream = new FileOutputStream(pdfFile);
			ez writer = ez.a(document, outputStream);
			int lm = (int) document.i().Z();
			int bm = (int) document.i().ad();
			int rm = (int) document.i().aa();
			int tm = (int) document.i().ac();
			Log.v("PDF", "lm " + lm + " rm " + rm + " tm " + tm + " bm " + bm);
			// Insets the four values by 36 each, the top by 10 more; lm 36 and tm 806 give 72 and
			// 760.
			am art = new am(lm + 36, bm + 36, rm - 36, tm - 36 - 10);

			PdfPageEvents pageEvents = new PdfPageEvents(this);

			writer.a("art", art);
			writer.a(pageEvents);

			document.a();

			// An empty list still runs a() and b() with no items added.
			for (int pageNumber = 0; pageNumber < items.size(); pageNumber++) {
				// Called before every item but the first, so n items make n-1 calls.
				if (pageNumber > 0)
					document.c();
				FaItem item = (FaItem) items.get(pageNumber);
				com.a.b.s cardImage = com.a.b.s.a(item.imagePath);
				cardImage.p();
				cardImage.c(document.i().ab() - 100,
						document.i().ae());
				ak nameChunk = new ak(String.format(
						"Contact Name : %s", item.contactName), sectionFont);
				document.a(nameChunk);

				// %d needs an integral cardId, otherwise format throws.
				ak idChunk = new ak(String.format(
						"Card Id : %d", item.cardId), sectionFont);
				document.a(idChunk);
				document.a((com.a.b.l) cardImage);
			}
		} catch (com.a.b.k ade) {
			Log.e("PDFCreator", "DocumentException:" + ade);
		} catch (IOException ioe) {
			Log.e("PDFCreator", "ioException:" + ioe);
		} finally {
			// Runs on success and after either caught exception.
			document.b();
		}
	}
}
