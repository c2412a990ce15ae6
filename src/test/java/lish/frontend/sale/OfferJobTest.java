/*
 * Tests the offer workflow through the same editors and actions the UI uses. createOffer builds an
 * offer with NewOfferMenu's editor, checks that it needs a customer, fills one in and saves it.
 * The tests then move the offer from draft to open and into a sale, or reject it, and check
 * statuses read back from the backend. VAT is switched on once for the whole class before any test
 * runs.
 */
package lish.frontend.sale;

import static lish.LisheaneTest.call;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import lish.LisheaneTest;
import lish.SaleTestData;
import lish.model.sale.Offer;
import lish.model.sale.Sale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.Selection;
import org.minimalj.model.validation.ValidationMessage;

public class OfferJobTest extends LisheaneTest {

	@BeforeAll
	public static void vatOn() {
		SaleTestData.vatOn();
	}

	private Offer createOffer(SaleTestData data) {
		OfferEditor editor = (OfferEditor) new NewOfferMenu().createEditor(new NewSaleMenu.NewSaleEditModel());
		Offer offer = data.newOffer(editor);

		List<ValidationMessage> messages = validate(editor, offer);
		// The messages::toString supplier puts all validation messages into the failure text when
		// no customer message is found.
		assertTrue(messages.stream().anyMatch(m -> m.getFormattedText().contains("Offer.customer")), messages::toString);

		offer.setPerson(data.customerView());
		offer.address = data.customer.address.toLine();
		assertEquals(List.of(), validate(editor, offer));
		// The saved offer is returned, so callers work with the persisted id and status.
		return call(editor, "save", offer);
	}

	@Test
	public void offerAcceptedToSale() {
		SaleTestData data = new SaleTestData();
		Offer offer = createOffer(data);
		assertEquals(Offer.OfferStatus.draft, offer.status);
		assertEquals(new BigDecimal("310.00"), offer.value);
		assertEquals(2, offer.positions.size());

		Offer.OfferSentAction sent = new Offer.OfferSentAction();
		sent.selectionChanged(offer);
		assertTrue(sent.isEnabled());
		// The action is run directly, so its finished listener is only a no-op.
		sent.setFinishedListener(o -> {});
		sent.run();
		// The offer is re-read to check the status that the action stored, not the in-memory
		// object.
		offer = Backend.read(Offer.class, offer.id);
		assertEquals(Offer.OfferStatus.open, offer.status);

		// accept: OfferConfirmAction opens the SaleEditor with the sale from the offer
		SaleEditor saleEditor = (SaleEditor) new SaleEditor().from(Sale.fromOffer(offer));
		Sale sale = call(saleEditor, "createObject");
		// A sale made from an offer has no account selected yet, so validation reports
		// Sale.account.
		assertTrue(validate(saleEditor, sale).stream().anyMatch(m -> m.getFormattedText().contains("Sale.account")));
		// The selection is rebuilt with the first offered account chosen and the same list of
		// values.
		sale.account = new Selection<>(sale.account.values.get(0), sale.account.values);
		assertEquals(List.of(), validate(saleEditor, sale));
		Sale saved = call(saleEditor, "save", sale);
		assertEquals(Sale.SaleStatus.open, saved.status);
		assertEquals(new BigDecimal("310.00"), saved.value);
		assertEquals(2, saved.positions.size());
		// Both positions of the saved sale are booked to account number 3200.
		assertEquals(List.of(3200, 3200), saved.positions.stream().map(p -> p.account.number).toList());
	}

	@Test
	public void offerOfTheChosenSaleType() {
		NewSaleMenu.NewSaleEditModel newSale = new NewSaleMenu.NewSaleEditModel();
		newSale.newSaleType = Sale.SaleType.service;
		Offer offer = call(new NewOfferMenu().createEditor(newSale), "createObject");
		assertEquals(Sale.SaleType.service, offer.saleType);
		// The sale type chosen in NewSaleEditModel is carried into the offer and from there into
		// the sale.
		assertEquals(Sale.SaleType.service, Sale.fromOffer(offer).saleType);
	}

	@Test
	public void offerRejectedAndReplaced() {
		SaleTestData data = new SaleTestData();
		Offer offer = createOffer(data);
		// The status is set to open and saved directly, without OfferSentAction, so that the
		// reject action is enabled.
		offer.status = Offer.OfferStatus.open;
		offer = Backend.save(offer);

		Offer.OfferRejectAction reject = new Offer.OfferRejectAction();
		reject.selectionChanged(offer);
		assertTrue(reject.isEnabled());
		reject.setFinishedListener(o -> {});
		reject.run();
		assertEquals(Offer.OfferStatus.rejected, Backend.read(Offer.class, offer.id).status);
	}
}
