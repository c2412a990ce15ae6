/*
 * Models a customer offer and its status flow from draft through open to accepted, rejected or
 * replaced. The detail actions depend on the status, and each action's accept check admits only
 * the matching general order status. Accepting opens a sale editor pre-filled from the offer and
 * records the sale once the editor returns it. Replacing builds a newly numbered copy with cloned
 * positions; after that copy is saved, the old offer is marked replaced and linked to the new one.
 */
package lish.model.sale;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import lish.backend.common.NextNumberTransaction;
import lish.backend.order.EmailLoader;
import lish.backend.order.OrderLoader;
import lish.frontend.order.OrderBasePage;
import lish.frontend.order.OrderPage;
import lish.frontend.sale.OfferEditor;
import lish.frontend.sale.OfferSendEditor;
import lish.frontend.sale.SaleEditor;
import lish.model.common.Numbering;
import lish.model.order.Order;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.CloneHelper;

public class Offer extends Order<Offer, OfferPosition> {

	public static final Offer $ = Keys.of(Offer.class);

	@Override
	public Offer getKeys() {
		return $;
	}

	/**
	 * On the key object this returns a method key, so orderStatus can be used as a property; on
	 * instances it maps the offer status to the general order status.
	 */
	@Override
	public OrderStatus getOrderStatus() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "orderStatus");
		else
			return OrderStatus.get(status);
	}

	/**
	 * Converts a general status back into an offer status through the offer mapping table.
	 */
	@Override
	public void setOrderStatus(OrderStatus newStatus) {
		status = OrderStatus.set(newStatus, OrderStatus.MAP_OFFER_STATUS);
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	public enum OfferStatus {
		draft, open, accepted, rejected, replaced, cancelled,
	}

	@Override
	public OfferPosition getPositionKeys() {
		return OfferPosition.$;
	}

	@Comment("Es sollte hier nur Lieferauftrag oder Serviceauftrag verwendet werden. Offerten für einen Direktverkauf oder für ein Projekt machen wenig Sinn.")
	public Sale.SaleType saleType = Sale.SaleType.delivery ;

	@NotEmpty
	public OfferStatus status = OfferStatus.draft;

	@NotEmpty
	public PersonView customer;

	public LocalDate validTo;

	public OfferId replacedBy;

	@Comment("Gesetzt falls die Offerte akzeptiert wurde")
	public Sale.SaleId sale;

	public Offer() {
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}

	@Override
	public PersonView getPerson() {
		return customer;
	}

	/**
	 * Choosing a customer also takes over that customer's tariff; clearing the customer leaves the
	 * previous tariff in place.
	 */
	@Override
	public void setPerson(PersonView person) {
		this.customer = person;
		if (customer != null)
			this.tariff = customer.tariff;
	}

	/**
	 * Compact reference to an offer holding its id, number and date, stored in replacedBy to point
	 * at the replacing offer.
	 */
	public static class OfferId implements View<Offer> {
		public Integer id;
		public String number;
		public LocalDate date;

		public OfferId() {
		}

		public OfferId(Offer offer) {
			this.id = offer.id;
			this.number = offer.number;
			this.date = offer.date;
		}
	}

	/**
	 * Loads linked sales only when an accepted sale is recorded, and linked offers only when a
	 * replacement exists, then always adds the emails.
	 */
	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		if (sale != null) {
			OrderLoader orderLoader = new OrderLoader(Sale.class, this);
			relatedOrders.addAll((Collection) Backend.execute(orderLoader));
		}
		if (replacedBy != null) {
			OrderLoader orderLoader = new OrderLoader(Offer.class, this);
			relatedOrders.addAll((Collection) Backend.execute(orderLoader));
		}
		relatedOrders.addAll(Backend.execute(new EmailLoader(this)));
	}

	@Override
	public OfferEditor createEditor() {
		return new OfferEditor();
	}

	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
	}
	/**
	 * Draft offers can be sent or marked as sent. Any other non-null status gets confirm, reject
	 * and replace, each further limited to open offers by its accept check.
	 */
	@Override
	public void getDetailActions(ActionGroup actions) {
		super.getDetailActions(actions);
		if (status == OfferStatus.draft) {
			actions.add(new OfferSendEditor());
			actions.add(new OfferSentAction());
		} else if (status != null) {
			actions.add(new OfferConfirmAction());
			actions.add(new OfferRejectAction());
			actions.add(new OfferReplaceAction());
		}
	}

	public static class OfferSentAction extends OrderBasePage.OrderAction<Offer> {
		@Override
		public boolean accept(OrderStatus status) {
			return status == OrderStatus.draft;
		}

		/**
		 * Moves a draft to open and saves it; the listener receives the instance returned by save,
		 * not the edited one.
		 */
		@Override
		public void run() {
			Offer offer = getSelectedObject();
			offer.status = OfferStatus.open;
			offer = Backend.save(offer);
			getFinishedListener().accept(offer);
		}
	}

	public static class OfferConfirmAction extends OrderBasePage.OrderAction<Offer> {
		@Override
		public boolean accept(OrderStatus status) {
			return status == OrderStatus.open;
		}

		/**
		 * The offer changes only inside the listener, after the sale editor hands back a sale. The
		 * listener then stores a view of that sale, saves the offer and shows the sale's page.
		 */
		@Override
		public void run() {
			Offer offer = getSelectedObject();
			Consumer<Sale> finishedListener = sale -> {
				offer.status = OfferStatus.accepted;
				offer.sale = ViewUtils.view(sale, new Sale.SaleId());
				Offer savedOffer = Backend.save(offer);
				getFinishedListener().accept(savedOffer);
				Frontend.show(new OrderPage<>(sale, List.of()));
			};
			new SaleEditor().from(Sale.fromOffer(offer)).run(finishedListener);
		}
	}

	public static class OfferRejectAction extends OrderBasePage.OrderAction<Offer> {
		@Override
		public boolean accept(OrderStatus status) {
			return status == OrderStatus.open;
		}

		@Override
		public void run() {
			Offer offer = getSelectedObject();
			offer.status = OfferStatus.rejected;
			offer = Backend.save(offer);
			getFinishedListener().accept(offer);
		}
	}

	public static class OfferReplaceAction extends OrderBasePage.OrderAction<Offer> {

		@Override
		public boolean accept(OrderStatus status) {
			return status == OrderStatus.open;
		}

		/**
		 * The copy gets today's date and a fresh number from the numbering transaction. Its order
		 * texts are deep-copied, so edits to them don't reach the old offer.
		 */
		@Override
		public void run() {
			Offer oldOffer = getSelectedObject();
			Offer offer = new Offer();
			offer.from(oldOffer);
			offer.date = LocalDate.now();
			offer.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.valueOf(offer.getClass())));
			CloneHelper.deepCopy(oldOffer.orderTexts, offer.orderTexts);
			// Positions are read from the repository for the old offer and cloned; clearing id
			// keeps each clone from carrying the old position's identity.
			List<OfferPosition> oldPositions = Backend.find(OfferPosition.class, By.field(OfferPosition.$.offer, oldOffer));
			for (OfferPosition oldPosition : oldPositions) {
				OfferPosition position = CloneHelper.clone(oldPosition);
				position.id = null;
				offer.positions.add(position);
			}
			// Runs once the editor has saved the new offer: the old offer becomes replaced, points
			// to the new one, is saved and reported, and the new offer's page is shown.
			Consumer<Offer> finishedListener = newOffer -> {
				oldOffer.status = OfferStatus.replaced;
				oldOffer.replacedBy = ViewUtils.view(newOffer, new OfferId());
				Offer savedOldOffer = Backend.save(oldOffer);
				getFinishedListener().accept(savedOldOffer);
				Frontend.show(new OrderPage<>(newOffer, List.of()));
			};
			OfferEditor editor = new OfferEditor();
			editor.selectionChanged(offer);
			editor.run(finishedListener);
		}
	}
}
