/*
 * Covers the life of a delivery sale through its editors and actions: creating it open with a
 * delivery and an invoice, returning part of a closed sale into stock, cancelling it, deleting a
 * draft, adding notes, confirming a draft and editing positions. Each step runs the UI component
 * the same way, through selectionChanged or a constructor, then createObject, validate and save.
 * Deliveries, invoices, stock and statuses are then read back through Backend, and sales and
 * customers come from SaleTestData.
 */
package lish.frontend.sale;

import static lish.LisheaneTest.call;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import lish.LisheaneTest;
import lish.SaleTestData;
import lish.frontend.order.OrderNoteEditor;
import lish.frontend.stock.ReturnCreator;
import lish.model.order.OrderBase;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.stock.Stock;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.InvoiceSale;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class SaleJobTest extends LisheaneTest {

	@BeforeAll
	public static void vatOn() {
		SaleTestData.vatOn();
	}

	@Test
	public void createSale() {
		SaleTestData data = new SaleTestData();
		SaleCreator creator = new SaleCreator(data.newSale(Sale.SaleType.delivery, 2, 3));
		Sale sale = call(creator, "createObject");
		// Saved as open, the sale gets one open delivery with its quantities and, at once, one
		// invoice over the full value.
		sale.status = Sale.SaleStatus.open;
		assertEquals(List.of(), validate(creator, sale));
		Sale saved = call(creator, "save", sale);

		assertEquals(Sale.SaleStatus.open, saved.status);
		assertEquals(new BigDecimal("310.00"), saved.value);
		List<Delivery> deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, saved));
		assertEquals(1, deliveries.size());
		assertEquals(Delivery.DeliveryStatus.open, deliveries.get(0).status);
		// Quantities are compared as plain strings, so the scale of the stored BigDecimal does not
		// matter.
		assertEquals(List.of("2", "3"), deliveries.get(0).positions.stream().map(p -> p.qty.stripTrailingZeros().toPlainString()).toList());

		// The invoice is found by scanning all invoices for one whose sales list refers to this
		// sale.
		List<Invoice> invoices = Backend.find(Invoice.class, By.ALL).stream().filter(i -> i.sales.stream().anyMatch(s -> saved.id.equals(s.sale.id))).toList();
		assertEquals(1, invoices.size());
		Invoice invoice = invoices.get(0);
		assertEquals(Invoice.InvoiceStatus.open, invoice.status);
		assertEquals(new BigDecimal("310.00"), invoice.value);
		assertEquals(List.of("invoice 1100/3200 286.77", "invoiceVat 1100/2200 23.23"), SaleTestData.bookings(invoice.id));
		assertEquals(new BigDecimal("310.00"), Backend.read(Sale.class, saved.id).valueInvoiced);
	}

	@Test
	public void returnOfClosedSale() {
		SaleTestData data = new SaleTestData();
		Sale sale = data.createSale(Sale.SaleType.delivery, 2, 3);
		// Delivering everything closes the sale, so the return starts from a closed sale.
		SaleTestData.deliverAll(sale);
		sale = Backend.read(Sale.class, sale.id);
		assertEquals(Sale.SaleStatus.closed, sale.status);

		ReturnCreator creator = new ReturnCreator();
		creator.selectionChanged(sale);
		assertTrue(creator.isEnabled());
		Sale returned = call(creator, "createObject");
		returned.positions.get(0).qtyReturn = BigDecimal.ONE;
		// Returning a quantity needs a target stock, and validation names toStock until one is
		// set.
		assertTrue(validate(creator, returned).stream().anyMatch(m -> String.valueOf(m.getKey()).contains("toStock")));
		returned.toStock = Stock.StockRef.of(data.stock);
		assertEquals(List.of(), validate(creator, returned));
		Sale saved = call(creator, "save", returned);

		// The two original positions plus one for the return.
		assertEquals(3, saved.positions.size());
		assertEquals(new BigDecimal("200.00"), saved.value);
		// The returned unit brings article1 from 8 to 9; article2 was not returned and stays at 7.
		assertEquals("9", SaleTestData.stockQty(data.article1).stripTrailingZeros().toPlainString());
		assertEquals("7", SaleTestData.stockQty(data.article2).stripTrailingZeros().toPlainString());
	}

	@Test
	public void cancelDeleteAndNote() {
		SaleTestData data = new SaleTestData();
		Sale sale = data.createSale(Sale.SaleType.delivery, 2, 3);
		Sale.SaleCancelAction cancel = new Sale.SaleCancelAction();
		cancel.selectionChanged(sale);
		assertTrue(cancel.isEnabled());
		cancel.setFinishedListener(s -> {});
		cancel.run();
		// Cancelling the sale cancels its delivery as well.
		assertEquals(Sale.SaleStatus.cancelled, Backend.read(Sale.class, sale.id).status);
		assertEquals(Delivery.DeliveryStatus.cancelled, Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0).status);

		// a draft sale is deleted with its delivery
		SaleCreator creator = new SaleCreator(data.newSale(Sale.SaleType.delivery, 1, 1));
		Sale draft = call(creator, "createObject");
		// A draft gets a delivery but no invoice, and the delete action below removes both the
		// sale and that delivery.
		draft.status = Sale.SaleStatus.draft;
		Sale savedDraft = call(creator, "save", draft);
		assertEquals(1, Backend.find(Delivery.class, By.field(Delivery.$.sale, savedDraft)).size());
		assertEquals(List.of(), SaleTestData.invoices(savedDraft));
		OrderBase.OrderDeleteAction delete = new OrderBase.OrderDeleteAction();
		delete.selectionChanged(savedDraft);
		assertTrue(delete.isEnabled());
		delete.setFinishedListener(s -> {});
		delete.run();
		assertNull(Backend.read(Sale.class, savedDraft.id));
		assertEquals(0, Backend.find(Delivery.class, By.field(Delivery.$.sale, savedDraft)).size());

		// order note
		OrderNoteEditor noteEditor = new OrderNoteEditor();
		noteEditor.selectionChanged(Backend.read(Sale.class, sale.id));
		OrderNoteEditor.OrderNoteEditModel note = call(noteEditor, "createObject");
		// One save of the note editor writes the order note to the sale and the person note to the
		// customer.
		note.noteOrder = "Kunde ruft an";
		note.notePerson = "zahlt spät";
		call(noteEditor, "save", note);
		assertEquals("Kunde ruft an", Backend.read(Sale.class, sale.id).note);
		assertEquals("zahlt spät", Backend.read(Person.class, data.customer.id).note);
	}

	@Test
	public void confirmDraftSale() {
		SaleTestData data = new SaleTestData();
		SaleCreator saleCreator = new SaleCreator(data.newSale(Sale.SaleType.delivery, 2, 3));
		Sale draft = call(saleCreator, "createObject");
		draft.status = Sale.SaleStatus.draft;
		draft = call(saleCreator, "save", draft);
		// The draft has no invoice yet; confirming it creates one.
		assertEquals(List.of(), SaleTestData.invoices(draft));

		SaleConfirmationCreator creator = new SaleConfirmationCreator();
		creator.selectionChanged(draft);
		assertTrue(creator.isEnabled());
		Sale sale = call(creator, "createObject");
		sale.sendMail = true;
		sale.email = "kein-mail";
		// With sendMail on, the malformed address fails on the email key; with it off, the same
		// address passes.
		assertTrue(validate(creator, sale).stream().anyMatch(m -> String.valueOf(m.getKey()).contains("email")));
		sale.sendMail = false;
		assertEquals(List.of(), validate(creator, sale));
		Sale confirmed = call(creator, "save", sale);

		// Confirmation opens the sale, with one open delivery and one invoice over 310.00.
		assertEquals(Sale.SaleStatus.open, confirmed.status);
		List<Delivery> deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, confirmed));
		assertEquals(List.of(Delivery.DeliveryStatus.open), deliveries.stream().map(d -> d.status).toList());
		List<Invoice> invoices = SaleTestData.invoices(confirmed);
		assertEquals(1, invoices.size());
		assertEquals(new BigDecimal("310.00"), invoices.get(0).value);
	}

	@Test
	public void editSale() {
		SaleTestData data = new SaleTestData();
		Sale sale = data.createSale(Sale.SaleType.delivery, 2, 3, null);

		SaleEditor editor = new SaleEditor();
		editor.selectionChanged(sale);
		assertTrue(editor.isEnabled());
		Sale edited = call(editor, "createObject");
		edited.positions.get(0).qty = null;
		// A position without a quantity fails validation on a qty key.
		assertTrue(validate(editor, edited).stream().anyMatch(m -> String.valueOf(m.getKey()).contains("qty")));
		edited.positions.get(0).qty = BigDecimal.valueOf(4);
		SalePosition text = new SalePosition();
		// A text position carries only text and no article.
		text.type = Position.PositionType.text;
		text.text = "Lieferung frei Haus";
		text.setOrder(edited);
		Position.addPosition(edited.positions, text);
		assertEquals(List.of(), validate(editor, edited));
		Sale saved = call(editor, "save", edited);

		// Raising article1 from 2 to 4 adds 220.00 to the 310.00, so one unit costs 110.00 and the
		// three of article2 make 90.00: 4 × 110 + 3 × 30 = 530.
		assertEquals(new BigDecimal("530.00"), saved.value);
		List<Delivery> deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, saved));
		assertEquals(1, deliveries.size());
		// The delivery keeps one position per article line, now 4 and 3, and none for the text
		// position.
		assertEquals(List.of("4", "3"), deliveries.get(0).positions.stream().map(p -> p.qty.stripTrailingZeros().toPlainString()).toList());

		// the text position needs no delivery: delivered, the sale is closed
		SaleTestData.deliverAll(saved);
		assertEquals(Sale.SaleStatus.closed, Backend.read(Sale.class, sale.id).status);
	}
}
