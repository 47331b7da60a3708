package in.co.lanrano.fileaway.core;

import com.a.b.al;
import com.a.b.am;
import com.a.b.f.ac;
import com.a.b.f.ec;
import com.a.b.f.ez;

final class PdfPageEvents extends ec {
	al header;
	final PdfCreator owner;

	PdfPageEvents(PdfCreator o1) {
		super();
		owner = o1;
	}

	@Override
	public void a(ez writer, com.a.b.j document) {
		// header is only assigned here; c() expects this to have run first.
		header = new al("My Header", owner.titleFont);
	}

	// Draws the header above and the page number below the "art" box
	@Override
	public void c(ez writer, com.a.b.j document) {
		am rectangle = writer.b("art");
		// x is the midpoint of Z() and aa(); y is 18 above ac() or below ad().
		ac.a(writer.f(), 1, header, (rectangle
				.Z() + rectangle.aa()) / 2, rectangle.ac() + 18);
		ac.a(writer.f(), 1, new al(String.format("page %d",
				writer.n()), owner.headerFont), (rectangle.Z() + rectangle.aa()) / 2,
				rectangle.ad() - 18);
	}
}
