/*
 * Drives the delivery editors of the stock frontend end to end against the test backend. Each test
 * builds a delivery sale with SaleTestData and gets its open delivery. It then calls the editor's
 * createObject, validate and save in that order, the way the form does, and checks delivery
 * statuses, position quantities, stock quantities and the sale status afterwards. The cases
 * covered are a full delivery, picking split into a closed part and an open rest, merging a
 * deleted part delivery back, and cancelling a closed delivery.
 */
package lish.frontend.stock;

import static lish.LisheaneTest.call;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import lish.LisheaneTest;
import lish.SaleTestData;
import lish.backend.dev.TanzshopDataCreator;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.stock.Stock;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.Selection;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;

public class DeliveryJobTest extends LisheaneTest {

	@Test
	public void processSaleDelivery() {
		SaleTestData data = new SaleTestData();
		// The arguments 2 and 3 are the quantities of article1 and article2, as the stock checks
		// below show; deliveryStorno shows that both articles start with 10 in stock.
		Sale sale = data.createSale(Sale.SaleType.delivery, 2, 3);

		ProcessSaleDeliveryEditor editor = new ProcessSaleDeliveryEditor(sale);
		assertTrue(editor.isEnabled());
		// createObject builds the delivery to edit from the sale, with one position for each of
		// the two sale positions.
		Delivery delivery = call(editor, "createObject");
		assertEquals(2, delivery.positions.size());
		for (DeliveryPosition position : delivery.positions) {
			// Selecting the full quantity of every position makes this a complete delivery, with
			// no rest left over.
			position.selectedQty = position.qty;
		}
		// With nothing else missing, validation still reports a message keyed on closingAction,
		// because the editor asks how the delivery should end.
		List<ValidationMessage> messages = validate(editor, delivery);
		assertTrue(messages.stream().anyMatch(m -> String.valueOf(m.getKey()).contains("closingAction")), messages::toString);
		delivery.closingAction = Delivery.ClosingAction.close;
		assertEquals(List.of(), validate(editor, delivery));
		Delivery saved = call(editor, "save", delivery);

		assertEquals(Delivery.DeliveryStatus.closed, saved.status);
		// Stock falls by the delivered quantities: 10 - 2 = 8 and 10 - 3 = 7.
		assertEquals("8", SaleTestData.stockQty(data.article1).stripTrailingZeros().toPlainString());
		assertEquals("7", SaleTestData.stockQty(data.article2).stripTrailingZeros().toPlainString());
		// Once its only delivery is closed, the sale is closed as well.
		assertEquals(Sale.SaleStatus.closed, Backend.read(Sale.class, sale.id).status);
	}

	/**
	 * Returns the sale's first open delivery; get(0) throws IndexOutOfBoundsException when the
	 * sale has none.
	 */
	private Delivery openDelivery(Sale sale) {
		return Backend.find(Delivery.class, By.field(Delivery.$.sale, sale).and(By.field(Delivery.$.status, Delivery.DeliveryStatus.open))).get(0);
	}

	@Test
	public void pickingAsPartDelivery() {
		SaleTestData data = new SaleTestData();
		// A stock of type picking, created inside a backend transaction and linked to data.stock,
		// for goods that have been picked but not delivered yet.
		Stock pickingStock = Backend.execute(() -> new TanzshopDataCreator().stock("Rüstplatz DeliveryJobTest", Stock.StockType.picking, data.stock));
		Sale sale = data.createSale(Sale.SaleType.delivery, 2, 3);

		PickingEditor editor = new PickingEditor();
		// The editor works on the delivery handed in through the selection; isEnabled is checked
		// only after that.
		editor.selectionChanged(openDelivery(sale));
		assertTrue(editor.isEnabled());
		Delivery delivery = call(editor, "createObject");
		// the source stock chosen, as its form element does
		delivery.fromStock = Stock.StockRef.of(data.stock);
		// Recomputes the quantities available for the chosen fromStock, so it has to run after
		// fromStock is set.
		call(editor, "updateQtyAvailable", delivery);
		// Picks 1 of 2 of the first article and all 3 of the second, then asks to close only the
		// picked part.
		delivery.positions.get(0).selectedQty = BigDecimal.ONE;
		delivery.positions.get(1).selectedQty = BigDecimal.valueOf(3);
		delivery.closingAction = Delivery.ClosingAction.closeAsPart;
		List<ValidationMessage> messages = validate(editor, delivery);
		// Closing as a part requires a picking stock, so validation names pickingStock until one
		// is set.
		assertTrue(messages.stream().anyMatch(m -> String.valueOf(m.getKey()).contains("pickingStock")), messages::toString);
		delivery.pickingStock = Stock.StockRef.of(pickingStock);
		assertEquals(List.of(), validate(editor, delivery));
		call(editor, "save", delivery);

		List<Delivery> deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale).order(Delivery.$.id));
		// Ordered by id, the original delivery stays processing and holds the rest (2 - 1 = 1 and
		// 3 - 3 = 0), while the picked part becomes a new closed delivery with 1 and 3.
		assertEquals(List.of(Delivery.DeliveryStatus.processing, Delivery.DeliveryStatus.closed), deliveries.stream().map(d -> d.status).toList());
		assertEquals(List.of("1", "0"), deliveries.get(0).positions.stream().map(p -> p.qty.stripTrailingZeros().toPlainString()).toList());
		assertEquals(List.of("1", "3"), deliveries.get(1).positions.stream().map(p -> p.qty.stripTrailingZeros().toPlainString()).toList());
		// Only the picked part leaves stock: 10 - 1 = 9 and 10 - 3 = 7, and the sale stays
		// processing while a rest is open.
		assertEquals("9", SaleTestData.stockQty(data.article1).stripTrailingZeros().toPlainString());
		assertEquals("7", SaleTestData.stockQty(data.article2).stripTrailingZeros().toPlainString());
		assertEquals(Sale.SaleStatus.processing, Backend.read(Sale.class, sale.id).status);

		// the rest is picked and the delivery closed
		editor = new PickingEditor();
		// A fresh editor on the remaining delivery picks the last piece of article1.
		editor.selectionChanged(deliveries.get(0));
		delivery = call(editor, "createObject");
		delivery.positions.get(0).selectedQty = BigDecimal.ONE;
		delivery.closingAction = Delivery.ClosingAction.close;
		assertEquals(List.of(), validate(editor, delivery));
		assertEquals(Delivery.DeliveryStatus.closed, ((Delivery) call(editor, "save", delivery)).status);
		// The second pick takes the last piece: 9 - 1 = 8. With no delivery left open, the sale
		// closes.
		assertEquals("8", SaleTestData.stockQty(data.article1).stripTrailingZeros().toPlainString());
		assertEquals(Sale.SaleStatus.closed, Backend.read(Sale.class, sale.id).status);
	}

	@Test
	public void partDeliveryDeleted() {
		SaleTestData data = new SaleTestData();
		Sale sale = data.createSale(Sale.SaleType.delivery, 2, 3);

		// The part delivery editor starts from the sale's open delivery.
		PartDeliveryEditor partEditor = new PartDeliveryEditor(openDelivery(sale));
		Delivery delivery = call(partEditor, "createObject");
		delivery.positions.get(0).selectedQty = BigDecimal.ONE;
		// Saving splits the delivery without moving stock: both deliveries stay open.
		call(partEditor, "save", delivery);
		List<Delivery> deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale).order(Delivery.$.id));
		assertEquals(List.of(Delivery.DeliveryStatus.open, Delivery.DeliveryStatus.open), deliveries.stream().map(d -> d.status).toList());
		// The original keeps 2 - 1 = 1 and 3, and the new delivery holds only the selected 1.
		assertEquals(List.of("1", "3"), deliveries.get(0).positions.stream().map(p -> p.qty.stripTrailingZeros().toPlainString()).toList());
		assertEquals(List.of("1"), deliveries.get(1).positions.stream().map(p -> p.qty.stripTrailingZeros().toPlainString()).toList());

		DeliveryDeleteEditor deleteEditor = new DeliveryDeleteEditor();
		deleteEditor.selectionChanged(deliveries.get(1));
		assertTrue(deleteEditor.isEnabled());
		Delivery deleted = call(deleteEditor, "createObject");
		// Because another open delivery exists, the delete editor proposes adding the deleted
		// quantities to it.
		assertEquals(Delivery.DeliveryDeleteAction.addToOtherDelivery, deleted.deleteAction);
		// The target is the only other open delivery, wrapped in a Selection together with its
		// choices.
		deleted.otherDeliverySelection = new Selection<>(deleted.otherOpenDeliveries.get(0), deleted.otherOpenDeliveries);
		call(deleteEditor, "save", deleted);
		deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale));
		assertEquals(1, deliveries.size());
		// After the merge one delivery is left, holding 1 + 1 = 2 and 3 again.
		assertEquals(List.of("2", "3"), deliveries.get(0).positions.stream().map(p -> p.qty.stripTrailingZeros().toPlainString()).toList());
	}

	@Test
	public void deliveryStorno() {
		SaleTestData data = new SaleTestData();
		Sale sale = data.createSale(Sale.SaleType.delivery, 2, 3);
		Delivery closed = SaleTestData.deliverAll(sale);
		assertEquals("8", SaleTestData.stockQty(data.article1).stripTrailingZeros().toPlainString());

		DeliveryStornoCreator storno = new DeliveryStornoCreator();
		storno.selectionChanged(closed);
		// The message supplier is evaluated only on failure and shows the delivery's status and
		// order status.
		assertTrue(storno.isEnabled(), () -> closed.status + " " + closed.getOrderStatus());
		Delivery cancelled = call(storno, "createObject");
		// Clearing fromStock shows that a cancellation needs a stock to take the goods back into.
		cancelled.fromStock = null;
		assertTrue(validate(storno, cancelled).stream().anyMatch(m -> String.valueOf(m.getKey()).contains("fromStock")));
		cancelled.fromStock = Stock.StockRef.of(data.stock);
		assertEquals(List.of(), validate(storno, cancelled));
		call(storno, "save", cancelled);

		// The goods go back into stock: 8 + 2 = 10 and 7 + 3 = 10.
		assertEquals("10", SaleTestData.stockQty(data.article1).stripTrailingZeros().toPlainString());
		assertEquals("10", SaleTestData.stockQty(data.article2).stripTrailingZeros().toPlainString());
		List<Delivery> deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale).order(Delivery.$.id));
		// Ordered by id, the closed delivery is now cancelled and an open delivery follows it for
		// the sale's quantities.
		assertEquals(List.of(Delivery.DeliveryStatus.cancelled, Delivery.DeliveryStatus.open), deliveries.stream().map(d -> d.status).toList());
	}
}
