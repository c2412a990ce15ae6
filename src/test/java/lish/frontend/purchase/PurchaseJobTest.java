/*
 * Takes purchases through their whole cycle using the purchase editors and checks status and stock
 * at each step. A saved draft is confirmed into an open purchase with one intake. That intake is
 * then processed in two parts, first closing it as partial and then closing it completely. A
 * further test cancels an open purchase, is refused when cancelling a draft and deletes the draft
 * instead, and the last one books goods straight into stock without any purchase.
 */
package lish.frontend.purchase;

import static lish.PurchaseTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import lish.LisheaneTest;
import lish.model.article.Article;
import lish.model.person.PersonView;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.stock.Stock;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class PurchaseJobTest extends LisheaneTest {

	@Test
	public void purchaseIntake() {
		Article a1 = article("PurchaseJobTest A1", 10), a2 = article("PurchaseJobTest A2", 20);
		Stock.StockRef stock = stock("PurchaseJobTest Lager");
		PersonView supplier = supplier("PurchaseJobTest Lieferant");

		PurchaseEditor editor = new PurchaseEditor(supplier);
		Purchase purchase = call(editor, "createObject");
		purchase.status = Purchase.PurchaseStatus.draft;
		purchase.toStock = stock;
		purchase.positions.clear();
		// The positions are 3 × 10 + 2 × 20, giving the 70.00 value checked after saving.
		purchase.positions.add(position(purchase, a1, 3, 10));
		purchase.positions.add(position(purchase, a2, 2, 20));
		assertEquals(List.of(), validate(editor, purchase));
		purchase = editor.save(purchase);
		assertEquals(Purchase.PurchaseStatus.draft, purchase.status);
		assertEquals(0, new BigDecimal("70.00").compareTo(purchase.value));

		PurchaseConfirmationCreator confirmation = new PurchaseConfirmationCreator();
		confirmation.selectionChanged(purchase);
		assertTrue(confirmation.isEnabled());
		// Confirming turns the draft into an open purchase and creates one intake that has a
		// position for each purchase position.
		purchase = confirmation.save(call(confirmation, "createObject"));
		assertEquals(Purchase.PurchaseStatus.open, purchase.status);
		List<Intake> intakes = Backend.find(Intake.class, By.field(Intake.$.purchase, purchase));
		assertEquals(1, intakes.size());
		assertEquals(2, intakes.get(0).positions.size());

		// part intake: 2 of 3 of the first article, all of the second
		ProcessIntakeEditor intakeEditor = new ProcessIntakeEditor();
		intakeEditor.selectionChanged(intakes.get(0));
		assertTrue(intakeEditor.isEnabled());
		Intake intake = intakeEditor.createObject();
		intake.toStock = stock;
		intake.positions.get(0).qty = new BigDecimal(2);
		// the closing action is to be chosen
		assertEquals(List.of("closingAction"), validate(intakeEditor, intake).stream().map(m -> m.getProperty().getName()).toList());
		intake.closingAction = lish.model.sale.Delivery.ClosingAction.closeAsPart;
		assertEquals(List.of(), validate(intakeEditor, intake));
		intakeEditor.save(intake);
		assertEquals(0, BigDecimal.valueOf(2).compareTo(qty(a1, stock)));
		assertEquals(0, BigDecimal.valueOf(2).compareTo(qty(a2, stock)));
		// Stock holds 2 of a1 and 2 of a2, and with a1 not complete the purchase is partly
		// delivered.
		assertEquals(Purchase.PurchaseStatus.partly, Backend.read(Purchase.class, purchase.id).status);

		// the rest
		intakeEditor = new ProcessIntakeEditor();
		// The intake is read again so that the new editor sees what is still outstanding.
		intakeEditor.selectionChanged(Backend.read(Intake.class, intakes.get(0).id));
		intake = intakeEditor.createObject();
		// The new intake proposes only the remaining quantities: 3 − 2 = 1 of a1 and 2 − 2 = 0 of
		// a2.
		assertEquals(List.of(1, 0), intake.positions.stream().map(p -> p.qty.intValue()).toList());
		// `close` finishes the intake, taking a1 to 3 in stock and closing both the intake and the
		// purchase.
		intake.closingAction = lish.model.sale.Delivery.ClosingAction.close;
		intakeEditor.save(intake);
		assertEquals(0, BigDecimal.valueOf(3).compareTo(qty(a1, stock)));
		assertEquals(0, BigDecimal.valueOf(2).compareTo(qty(a2, stock)));
		assertEquals(Purchase.PurchaseStatus.closed, Backend.read(Purchase.class, purchase.id).status);
		assertEquals(Intake.IntakeStatus.closed, Backend.read(Intake.class, intake.id).status);
	}

	/**
	 * Saves a purchase with the given status holding one each of the two articles.
	 */
	static Purchase purchase(PersonView supplier, Purchase.PurchaseStatus status, Article a1, Article a2) {
		PurchaseEditor editor = new PurchaseEditor(supplier);
		Purchase purchase = call(editor, "createObject");
		purchase.status = status;
		purchase.positions.clear();
		purchase.positions.add(position(purchase, a1, 1, 10));
		purchase.positions.add(position(purchase, a2, 1, 20));
		return call(editor, "save", purchase);
	}

	@Test
	public void cancelAndDelete() {
		Article a1 = article("PurchaseJobTest C1", 10), a2 = article("PurchaseJobTest C2", 20);
		PersonView supplier = supplier("PurchaseJobTest Lieferant Storno");
		Purchase open = purchase(supplier, Purchase.PurchaseStatus.open, a1, a2);
		Purchase.PurchaseCancelAction cancelAction = new Purchase.PurchaseCancelAction();
		// Only the open purchase is accepted by the cancel action.
		assertTrue(cancelAction.accept(open.getOrderStatus()));
		Purchase cancelled = Backend.execute(new Purchase.PurchaseCancelAction.PurchaseCancelTransaction(open));
		assertEquals(Purchase.PurchaseStatus.cancelled, cancelled.status);
		// Cancelling the purchase also cancels its single intake.
		assertEquals(List.of(Intake.IntakeStatus.cancelled), Backend.find(Intake.class, By.field(Intake.$.purchase, open)).stream().map(i -> i.status).toList());

		Purchase draft = purchase(supplier, Purchase.PurchaseStatus.draft, a1, a2);
		assertFalse(cancelAction.accept(draft.getOrderStatus()));
		// a draft is not cancelled but deleted
		IllegalStateException x = assertThrows(IllegalStateException.class, () -> Backend.execute(new Purchase.PurchaseCancelAction.PurchaseCancelTransaction(draft)));
		assertEquals("Einkauf muss Status 'offen' haben, nicht: draft", x.getMessage());
		assertTrue(new lish.model.order.OrderBase.OrderDeleteAction().accept(draft.getOrderStatus()));
		// The draft is deleted instead, after which reading it back returns null.
		Backend.execute(new lish.model.order.OrderBase.DeleteOrderTransaction(draft));
		assertNull(Backend.read(Purchase.class, draft.id));
	}

	@Test
	public void intakeWithoutPurchase() {
		Article a1 = article("PurchaseJobTest D1", 10), a2 = article("PurchaseJobTest D2", 20);
		Stock.StockRef stock = stock("PurchaseJobTest Direktlager");
		lish.frontend.article.ProductionsEditor editor = new lish.frontend.article.ProductionsEditor(List.of(), lish.model.stock.StockTrxType.intake);
		lish.frontend.article.ProductionsEditor.ProductionEditModel model = call(editor, "createObject");
		// The editor starts with one empty position, so a second one is added before both are
		// filled.
		assertEquals(1, model.positions.size());
		model.positions.add(new lish.frontend.article.ProductionsEditor.ProductionPosition());
		model.positions.get(0).article = lish.model.order.Position.PositionArticle.of(a1);
		model.positions.get(0).qty = new BigDecimal(6);
		model.positions.get(1).article = lish.model.order.Position.PositionArticle.of(a2);
		model.positions.get(1).qty = new BigDecimal(2);
		// Each line books into its own stock; here every line gets the same one.
		model.positions.forEach(p -> p.stock = stock);
		call(editor, "save", model);
		// Saving books the quantities directly, 6 of the first article and 2 of the second, with
		// no purchase or intake involved.
		assertEquals(0, new BigDecimal(6).compareTo(qty(a1, stock)));
		assertEquals(0, new BigDecimal(2).compareTo(qty(a2, stock)));
	}
}
