package lish.report;

import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;

public class PdfGeneratorUtil {

	private static final Font font = FontFactory.getFont(BaseFont.HELVETICA, 9);

	/**
	 * @return a phrase with the text in the normal font of the printed orders
	 */
	public static Phrase createPhrase(String text) {
		return new Phrase(text != null ? text : "", font);
	}

}
