/*
 * Checks the two direct-sale creators end to end. Each test builds a sale through the creator's
 * createObject, fills in two positions, validates and saves it, then reads stock, invoices and
 * bookings back. A receipt sale closes at once with a paid invoice booked against the chosen cash
 * account. An invoice sale first needs a customer and leaves its invoice open against 1100.
 */
package lish.frontend.sale;

import static lish.LisheaneTest.call;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import lish.LisheaneTest;
import lish.SaleTestData;
import lish.model.article.Article;
import lish.model.order.Position;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.sale.StockQtySelection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.model.validation.ValidationMessage;

public class DirectSaleJobTest extends LisheaneTest {

	@BeforeAll
	public static void vatOn() {
		SaleTestData.vatOn();
	}

	// as the form does: the article sets the stock selection of the position
	private static void setArticle(SalePosition position, Article article, int qty) {
		position.setArticle(article, BigDecimal.valueOf(qty));
		position.stockQtySelection = StockQtySelection.of(position.article, null, null);
	}

	/**
	 * Relies on createObject returning a sale that already holds one position. The second position
	 * is linked to the sale with setOrder before addPosition appends it to the list.
	 */
	private static Sale fill(DirectSaleCreator creator, SaleTestData data) {
		Sale sale = call(creator, "createObject");
		setArticle(sale.positions.get(0), data.article1, 2);
		SalePosition position = new SalePosition();
		position.setOrder(sale);
		setArticle(position, data.article2, 3);
		Position.addPosition(sale.positions, position);
		return sale;
	}

	@Test
	public void receipt() {
		SaleTestData data = new SaleTestData();
		DirectSaleCreator creator = new DirectSaleCreator.ReceiptCreator();
		Sale sale = fill(creator, data);
		assertEquals(List.of(), validate(creator, sale));
		Sale saved = call(creator, "save", sale);

		assertEquals(Sale.SaleStatus.closed, saved.status);
		// Two of article1 and three of article2 come to 310.00 gross, which the bookings below
		// split into 286.77 revenue and 23.23 VAT.
		assertEquals(new BigDecimal("310.00"), saved.value);
		// Selling two leaves 8, so stock is already reduced when the direct sale is saved.
		assertEquals("8", SaleTestData.stockQty(data.article1).stripTrailingZeros().toPlainString());
		assertEquals("7", SaleTestData.stockQty(data.article2).stripTrailingZeros().toPlainString());
		List<Invoice> invoices = SaleTestData.invoices(saved);
		assertEquals(1, invoices.size());
		assertEquals(Invoice.InvoiceStatus.paid, invoices.get(0).status);
		// The cash account is whatever the sale's account selection holds, so the expected booking
		// text is built from it rather than fixed.
		Integer cash = sale.account.selectedValue.number;
		assertEquals(List.of("invoice " + cash + "/3000 286.77", "invoiceVat " + cash + "/2200 23.23"), SaleTestData.bookings(invoices.get(0).id));
	}

	@Test
	public void invoice() {
		SaleTestData data = new SaleTestData();
		DirectSaleCreator creator = new DirectSaleCreator.InvoiceCreator();
		Sale sale = fill(creator, data);
		List<ValidationMessage> messages = validate(creator, sale);
		// Without a person the sale fails validation on a customer key. Setting the person and
		// copying the customer address into both address fields clears it.
		assertTrue(messages.stream().anyMatch(m -> String.valueOf(m.getKey()).contains("customer")), messages::toString);
		sale.setPerson(data.customerView());
		sale.address = sale.invAddress = data.customer.address.toLine();
		assertEquals(List.of(), validate(creator, sale));
		Sale saved = call(creator, "save", sale);

		assertEquals(Sale.SaleStatus.closed, saved.status);
		assertEquals("8", SaleTestData.stockQty(data.article1).stripTrailingZeros().toPlainString());
		List<Invoice> invoices = SaleTestData.invoices(saved);
		assertEquals(1, invoices.size());
		assertEquals(Invoice.InvoiceStatus.open, invoices.get(0).status);
		assertEquals(new BigDecimal("310.00"), invoices.get(0).value);
		// Same amounts as the receipt, but booked against 1100 and left open until it is paid.
		assertEquals(List.of("invoice 1100/3000 286.77", "invoiceVat 1100/2200 23.23"), SaleTestData.bookings(invoices.get(0).id));
	}
}
