/*
 * Checks invoicing of a delivery sale in two ways: an invoice created from the sale, paid in two
 * parts and then cancelled, and an invoice created while closing a delivery. Each step goes
 * through an editor or creator the way the UI does, with selectionChanged, createObject, validate
 * and save. The stored invoice status and open value, the sale's invoiced and paid totals, and the
 * bookings are then read back through Backend and compared.
 */
package lish.frontend.sale;

import static lish.LisheaneTest.call;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import lish.LisheaneTest;
import lish.SaleTestData;
import lish.frontend.finance.PaymentEditor;
import lish.frontend.stock.ProcessSaleDeliveryEditor;
import lish.model.finance.Account;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;

public class InvoiceJobTest extends LisheaneTest {

	@BeforeAll
	public static void vatOn() {
		SaleTestData.vatOn();
	}

	@Test
	public void invoiceFromSalePaidAndCancelled() {
		SaleTestData data = new SaleTestData();
		// The sale is created without an invoice, as the next line confirms, so InvoiceCreator has
		// something to bill.
		Sale sale = data.createSale(Sale.SaleType.delivery, 2, 3, null);
		assertEquals(List.of(), SaleTestData.invoices(sale));

		InvoiceCreator creator = new InvoiceCreator();
		creator.selectionChanged(sale);
		assertTrue(creator.isEnabled());
		Invoice invoice = call(creator, "createObject");
		// One invoice position per sale position, which makes two here.
		assertEquals(2, invoice.positions.size());
		assertEquals(List.of(), validate(creator, invoice));
		invoice = call(creator, "save", invoice);
		assertEquals(Invoice.InvoiceStatus.open, invoice.status);
		assertEquals(new BigDecimal("310.00"), invoice.value);
		// The 286.77 revenue plus 23.23 VAT make up the 310.00 gross, and the sale's valueInvoiced
		// follows that total.
		assertEquals(List.of("invoice 1100/3200 286.77", "invoiceVat 1100/2200 23.23"), SaleTestData.bookings(invoice.id));
		assertEquals(new BigDecimal("310.00"), Backend.read(Sale.class, sale.id).valueInvoiced);

		// partial payment, then the rest
		PaymentEditor paymentEditor = new PaymentEditor();
		paymentEditor.selectionChanged(invoice);
		assertTrue(paymentEditor.isEnabled());
		PaymentEditor.PaymentEditModel payment = call(paymentEditor, "createObject");
		// The proposed amount is the invoice's open value.
		assertEquals(new BigDecimal("310.00"), payment.amount);
		payment.amount = new BigDecimal("400.00");
		payment.account = Account.get().liquide().get(0);
		// 400.00 is more than the 310.00 still open and gives exactly one validation message.
		assertEquals(1, validate(paymentEditor, payment).size());
		payment.amount = new BigDecimal("100.00");
		call(paymentEditor, "save", payment);
		invoice = Backend.read(Invoice.class, invoice.id);
		assertEquals(Invoice.InvoiceStatus.partly, invoice.status);
		// 310.00 minus 100.00 leaves 210.00 open, and the status becomes partly.
		assertEquals(new BigDecimal("210.00"), invoice.getValueOpen());

		paymentEditor = new PaymentEditor();
		paymentEditor.selectionChanged(invoice);
		// The fresh editor proposes the remaining 210.00, which is saved unchanged and settles the
		// invoice.
		payment = call(paymentEditor, "createObject");
		payment.account = Account.get().liquide().get(0);
		call(paymentEditor, "save", payment);
		invoice = Backend.read(Invoice.class, invoice.id);
		assertEquals(Invoice.InvoiceStatus.paid, invoice.status);
		// Payments are booked from the first liquid account to 1100.
		String liquid = Account.get().liquide().get(0).number + "/1100";
		assertEquals(List.of("invoice 1100/3200 286.77", "invoicePayment " + liquid + " 100.00", "invoicePayment " + liquid + " 210.00", "invoiceVat 1100/2200 23.23"), SaleTestData.bookings(invoice.id));
		assertEquals(new BigDecimal("310.00"), Backend.read(Sale.class, sale.id).valuePaid);

		// cancellation
		InvoiceCancellationCreator cancellation = new InvoiceCancellationCreator();
		cancellation.selectionChanged(invoice);
		assertTrue(cancellation.isEnabled());
		Invoice cancelled = call(cancellation, "save", (Object) call(cancellation, "createObject"));
		assertEquals(Invoice.InvoiceStatus.cancelled, cancelled.status);
		// every booking of the invoice and its payments is reversed
		assertEquals(List.of("invoice 1100/3200 -286.77", "invoice 1100/3200 286.77", "invoicePayment " + liquid + " -100.00", "invoicePayment " + liquid + " -210.00",
				"invoicePayment " + liquid + " 100.00", "invoicePayment " + liquid + " 210.00", "invoiceVat 1100/2200 -23.23", "invoiceVat 1100/2200 23.23"), SaleTestData.bookings(invoice.id));
		// After cancellation the sale's invoiced value is back to zero. stripTrailingZeros makes
		// its scale match BigDecimal.ZERO for assertEquals.
		assertEquals(BigDecimal.ZERO, Backend.read(Sale.class, sale.id).valueInvoiced.stripTrailingZeros());
	}

	@Test
	public void invoiceFromDelivery() {
		SaleTestData data = new SaleTestData();
		Sale sale = data.createSale(Sale.SaleType.delivery, 2, 3, null);
		ProcessSaleDeliveryEditor editor = new ProcessSaleDeliveryEditor(sale);
		Delivery delivery = call(editor, "createObject");
		// Every position is delivered in full, and close together with createInvoice makes this
		// one save produce the invoice and close the sale.
		delivery.positions.forEach(p -> p.selectedQty = p.qty);
		delivery.closingAction = Delivery.ClosingAction.close;
		delivery.createInvoice = true;
		assertEquals(List.of(), validate(editor, delivery));
		call(editor, "save", delivery);

		List<Invoice> invoices = SaleTestData.invoices(sale);
		assertEquals(1, invoices.size());
		assertEquals(new BigDecimal("310.00"), invoices.get(0).value);
		assertEquals(List.of("invoice 1100/3200 286.77", "invoiceVat 1100/2200 23.23"), SaleTestData.bookings(invoices.get(0).id));
		assertEquals(Sale.SaleStatus.closed, Backend.read(Sale.class, sale.id).status);
	}
}
