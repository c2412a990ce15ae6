package lish.report;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lish.model.address.Address;
import lish.model.admin.OrderPrintFormat;
import lish.model.admin.Settings;
import lish.model.finance.BankAccount;
import lish.model.sale.Invoice;

import net.codecrete.qrbill.canvas.Graphics2DCanvas;
import net.codecrete.qrbill.generator.Bill;
import net.codecrete.qrbill.generator.Language;
import net.codecrete.qrbill.generator.OutputSize;
import net.codecrete.qrbill.generator.Payments;
import net.codecrete.qrbill.generator.QRBill;

import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Fügt einer Rechnung (als PDF) den Zahlteil mit QR-Code (Swiss QR Bill) auf
 * einer zusätzlichen Seite an.<br>
 * Der Zahlteil wird mit OpenPDF über Graphics2D gezeichnet, denn der PDFCanvas
 * der qrbill Library braucht PDFBox 3.
 */
public class QrBillAdapter {

	public static byte[] addQr(byte[] pdf, Invoice invoice, BankAccount bankAccount, OrderPrintFormat format) throws IOException {
		Settings settings = Settings.get();

		Bill bill = new Bill();
		String iban = bankAccount.iban.replace(" ", "");
		bill.setAccount(iban);
		bill.setAmount(invoice.getValueOpen());
		bill.setCurrency(invoice.currency);
		bill.setCreditor(address(settings.name, settings.postal, settings.country));
		Address debtor = Address.of(invoice.getAddressDisplay());
		bill.setDebtor(address(debtor.names, debtor, settings.country));
		if (Payments.isQRIBAN(iban)) {
			// a QR-IBAN requires a QR reference
			bill.createAndSetQRReference(invoice.number.replaceAll("\\D", ""));
		}
		bill.setUnstructuredMessage(Resources.getString(Invoice.class) + " " + invoice.number);
		bill.getFormat().setLanguage(language(settings.language));
		bill.getFormat().setOutputSize(OutputSize.QR_BILL_EXTRA_SPACE);

		PdfReader reader = new PdfReader(pdf);
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PdfStamper stamper = new PdfStamper(reader, out);
			int page = reader.getNumberOfPages() + 1;
			stamper.insertPage(page, PageSize.A4);
			Rectangle pageSize = reader.getPageSize(page);
			Graphics2D graphics = stamper.getOverContent(page).createGraphics(pageSize.getWidth(), pageSize.getHeight());
			try {
				// the bill is drawn in mm with its origin at the bottom left of the page
				QRBill.draw(bill, new Graphics2DCanvas(graphics, 0, pageSize.getHeight(), (float) (72 / 25.4), bill.getFormat().getFontFamily()));
			} finally {
				graphics.dispose();
			}
			stamper.close();
			return out.toByteArray();
		} finally {
			reader.close();
		}
	}

	private static net.codecrete.qrbill.generator.Address address(String names, Address address, String defaultCountry) {
		net.codecrete.qrbill.generator.Address qrAddress = new net.codecrete.qrbill.generator.Address();
		// the qr bill has only one line for the name
		qrAddress.setName(names != null ? String.join(" ", names.trim().split("\\s*\\R\\s*")) : null);
		qrAddress.setStreet(address.street);
		qrAddress.setPostalCode(address.zip);
		qrAddress.setTown(address.city);
		qrAddress.setCountryCode(!StringUtils.isBlank(address.country) ? address.country.trim().toUpperCase() : defaultCountry);
		return qrAddress;
	}

	private static Language language(String language) {
		for (Language l : Language.values()) {
			if (l.name().equalsIgnoreCase(language)) {
				return l;
			}
		}
		return Language.DE;
	}

}
