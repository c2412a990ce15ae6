/*
 * Renders orders to PDF with OrderPdfGenerator and checks the text PDFBox extracts page by page.
 * Invoices and receipts come from a direct sale of 2 × 110.00 and 3 × 30.00 built through
 * DirectSaleCreator, with VAT switched on once for the class. An invoice paid to an account with a
 * QR IBAN gets a second page with the QR bill, a receipt stays one page, and a delivery note and a
 * changed print format are checked for their text.
 */
package lish.report;

import static lish.LisheaneTest.call;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;

import lish.LisheaneTest;
import lish.SaleTestData;
import lish.backend.order.OrderLoader;
import lish.frontend.admin.OrderPrintFormatEditor;
import lish.frontend.finance.AccountCreator;
import lish.frontend.sale.DirectSaleCreator;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.SaleCreator;
import lish.model.admin.OrderPrintFormat;
import lish.model.finance.Account;
import lish.model.order.OrderView;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import net.codecrete.qrbill.generator.Payments;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.Selection;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;

public class OrderPdfTest extends LisheaneTest {
	/**
	 * A QR IBAN, the kind of account a QR bill with a QR reference needs.
	 */
	private static final String QR_IBAN = "CH44 3199 9123 0008 8901 2";

	@BeforeAll
	public static void vatOn() {
		SaleTestData.vatOn();
	}

	static Account createBankAccount(String iban) {
		// The account is created through the account editor, with both an account name and bank
		// details, and saving returns the stored account.
		AccountCreator creator = new AccountCreator(null, true);
		AccountCreator.AccountEditModel model = call(creator, "createObject");
		model.account.name = "Bank " + iban;
		model.bankAccount.bank = "Bank " + iban;
		model.bankAccount.iban = iban;
		return call(creator, "save", model);
	}

	/**
	 * A direct sale with two positions (2 x 110.00, 3 x 30.00) as from the start
	 * page. Returns its invoice, which DirectSaleCreator.finished shows as PDF.
	 */
	static Invoice directSaleInvoice(SaleTestData data, NewSaleMenu.NewSaleEditModel.NewSalePaymentType paymentType, Account account) {
		NewSaleMenu.NewSaleEditModel model = data.newSale(Sale.SaleType.direct, 2, 3);
		model.paymentType = paymentType;
		model.deliveryClosed = true;
		DirectSaleCreator creator = new DirectSaleCreator(model);
		Sale sale = call(creator, "createObject");
		if (account != null) {
			// The chosen account replaces the default but keeps the list of accounts offered.
			sale.account = new Selection<>(account, sale.account.values);
		}
		assertEquals(List.of(), validate(creator, sale));
		Sale saved = call(creator, "save", sale);
		@SuppressWarnings("unchecked")
		List<OrderView> invoices = (List<OrderView>) Backend.execute(new OrderLoader(Invoice.class, saved));
		assertEquals(1, invoices.size());
		return Backend.read(Invoice.class, invoices.get(0).id);
	}

	/**
	 * Returns the text of each page, extracted one page at a time by setting the start and end
	 * pages, which PDFBox counts from 1.
	 */
	static String[] pages(byte[] pdf) throws IOException {
		try (PDDocument document = PDDocument.load(pdf)) {
			String[] pages = new String[document.getNumberOfPages()];
			PDFTextStripper stripper = new PDFTextStripper();
			for (int i = 0; i < pages.length; i++) {
				stripper.setStartPage(i + 1);
				stripper.setEndPage(i + 1);
				pages[i] = stripper.getText(document);
			}
			return pages;
		}
	}

	@Test
	public void invoiceWithQrBill() throws IOException {
		SaleTestData data = new SaleTestData();
		Account bank = createBankAccount(QR_IBAN);
		Invoice invoice = directSaleInvoice(data, NewSaleMenu.NewSaleEditModel.NewSalePaymentType.invoice, bank);
		assertEquals(Invoice.InvoiceStatus.open, invoice.status);

		String[] pages = pages(new OrderPdfGenerator().print(invoice));
		assertEquals(2, pages.length, "invoice and QR bill");
		String text = pages[0];
		assertTrue(text.contains(invoice.number), text);
		assertTrue(text.contains(data.customer.name) && text.contains("Unitstrasse 42") && text.contains("8042 Zürich"), text);
		assertTrue(text.contains(data.article1.number) && text.contains("220.00"), text);
		assertTrue(text.contains(data.article2.number) && text.contains("90.00"), text);
		// 2 × 110.00 + 3 × 30.00 = 220.00 + 90.00 = 310.00.
		assertTrue(text.contains("Total CHF 310.00"), text);
		// 310.00 incl. 8.1%: 23.23
		assertTrue(text.contains("Inkl. MwSt 8.1%: 23.23"), text);

		String bill = pages[1];
		assertTrue(bill.contains(QR_IBAN) && bill.contains("CHF\n") && bill.contains("310.00"), bill);
		// The expected QR reference is built from the digits of the invoice number alone, then
		// formatted the way the bill prints it.
		String reference = Payments.formatQRReferenceNumber(Payments.createQRReference(invoice.number.replaceAll("\\D", "")));
		assertTrue(bill.contains(reference), bill);
		assertTrue(bill.contains(data.customer.name), bill);
	}

	@Test
	public void receiptHasNoQrBill() throws IOException {
		SaleTestData data = new SaleTestData();
		// A checkout is paid at once, so the invoice is a paid receipt with no QR bill.
		Invoice receipt = directSaleInvoice(data, NewSaleMenu.NewSaleEditModel.NewSalePaymentType.checkout, null);
		assertEquals(Invoice.InvoiceStatus.paid, receipt.status);

		String[] pages = pages(new OrderPdfGenerator().print(receipt));
		assertEquals(1, pages.length);
		assertTrue(pages[0].contains("Receipt") && pages[0].contains(receipt.number), pages[0]);
		// The full 310.00 is paid, leaving 0.00 open.
		assertTrue(pages[0].contains("Bezahlt CHF 310.00") && pages[0].contains("Offen CHF 0.00"), pages[0]);
	}

	@Test
	public void deliveryNote() throws IOException {
		SaleTestData data = new SaleTestData();
		SaleCreator creator = new SaleCreator(data.newSale(Sale.SaleType.delivery, 2, 3));
		// Saving a delivery sale creates its delivery, which is then found through the sale.
		Sale sale = call(creator, "save", (Sale) call(creator, "createObject"));
		Delivery delivery = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0);

		String text = pages(new OrderPdfGenerator().print(Backend.read(Delivery.class, delivery.id)))[0];
		assertTrue(text.contains(delivery.number) && text.contains(sale.number), text);
		// Column headings of the delivery note's position table, as the text extractor joins them.
		assertTrue(text.contains("Bestellt Offen Lieferung"), text);
		assertTrue(text.contains(data.article1.number) && text.contains(data.article2.number), text);
		assertTrue(text.contains(data.customer.name) && text.contains("8042 Zürich"), text);
	}

	@Test
	public void printFormatChangesLayout() throws IOException {
		OrderPrintFormatEditor editor = new OrderPrintFormatEditor();
		OrderPrintFormat format = call(editor, "createObject");
		// A copy of the stored format is kept so it can be saved back in the finally block;
		// otherwise later tests would print with the changed format.
		OrderPrintFormat original = CloneHelper.clone(format);
		try {
			// The footer line contains a line break, and both halves are checked to appear in the
			// PDF.
			format.footerLine1 = "Docs Bank CH44\nMwSt CHE-123.456.789";
			format.logoAddressLayout = OrderPrintFormat.LogoAddressLayout.empty;
			call(editor, "save", format);

			SaleTestData data = new SaleTestData();
			Invoice receipt = directSaleInvoice(data, NewSaleMenu.NewSaleEditModel.NewSalePaymentType.checkout, null);
			String text = pages(new OrderPdfGenerator().print(receipt))[0];
			assertTrue(text.contains("Docs Bank CH44") && text.contains("MwSt CHE-123.456.789"), text);
			// With the empty logo-and-address layout, the own address is left out of the header.
			assertFalse(text.contains("Strasse 10"), "no own address in the header: " + text);
		} finally {
			call(editor, "save", original);
		}
	}
}
