/*
 * Form for a purchase whose header depends on whether the purchase is new and on its status. While
 * the purchase is new, draft or open, the supplier can be chosen. Choosing one fills the email and
 * reprices the article positions. Otherwise the supplier is shown read-only. Validation messages
 * about the purchase status are redirected to the order status field, which is the element the
 * user edits.
 */
package lish.frontend.purchase;

import java.util.List;

import lish.LisheaneAuthentication;
import lish.frontend.order.OrderAddressFormElement;
import lish.frontend.order.OrderForm;
import lish.frontend.order.PersonFormElement;
import lish.frontend.util.FormElementList;
import lish.model.admin.Settings;
import lish.model.order.OrderStatus;
import lish.model.person.PersonView;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.stock.Stock;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.CodeFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.validation.ValidationMessage;

public class PurchaseForm extends OrderForm<Purchase, PurchasePosition> {
	/**
	 * Statuses offered in the status combo for a new or draft purchase.
	 */
	private static final List<OrderStatus> STATUS_NEW = List.of(OrderStatus.draft, OrderStatus.open, OrderStatus.closed);
	
	private final boolean isNew;
	private final Purchase.PurchaseStatus purchaseStatus;
	
	public PurchaseForm(boolean isNew, Purchase.PurchaseStatus purchaseStatus) {
		super(Purchase.$, true);
		this.isNew = isNew;
		this.purchaseStatus = purchaseStatus;
	}

	@Override
	public void buildGroupBaseEditable() {
		FormElementList b = new FormElementList();
		// The supplier can be changed only on new, draft or open purchases.
		if (isNew || purchaseStatus == Purchase.PurchaseStatus.open || purchaseStatus == Purchase.PurchaseStatus.draft) {
			personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), person -> personChanged(person));
			// The supplier is required unless isDirect() returns true.
			Object personElement = notEmpty(personFormElement, !isDirect());
			b.add(personElement, 3);
			b.add(personActions);
			addDependency($.getPerson(), (p, o) -> {
				PersonView person = (PersonView) p;
				return person != null ? person.getEmail() : null;
			}, $.email);
			// A new supplier reprices each article position for its quantity and this order, then
			// returns the positions so the table shows the new prices.
			addDependency($.getPerson(), (p, o) -> {
				PersonView person = (PersonView) p;
				Purchase order = (Purchase) o;
				if (person != null) {
					order.setPerson(person);
					order.positions.forEach(position -> {
						if (position.article != null) {
							position.price = position.article.getPrice(position.qty, order);
						}
					});
				}
				return order.positions;
			}, $.positions);
		} else {
			// Any other status shows the supplier as text across four columns.
			b.add(new TextFormElement($.getPerson()), 4);
		}
		b.add($.email, 2);
		b.add("", 2);
		// The department picker appears only for users with more than one department; otherwise an
		// empty cell keeps the line layout.
		if (LisheaneAuthentication.getDepartments().size() > 1) {
			b.add(new CodeFormElement($.department, ComboBoxFormElement.NO_NULL_STRING));
		} else {
			b.add("");
		}
		b.add("");
		b.add($.date);
		addDependencyDate();
		b.add(createStatusElement());
		line(b.toArray());
		
		addressFormElement = new OrderAddressFormElement(((Purchase) $).address);
        List<Stock.StockRef> stocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.intake);
        // With exactly one stock the combo offers no empty choice, matching the editor's
        // preselection; otherwise the choice may stay empty.
        ComboBoxFormElement<Stock.StockRef> stockFormElement = new ComboBoxFormElement<>($.toStock, stocks, stocks.size() != 1 ? "" : ComboBoxFormElement.NO_NULL_STRING);
		line(addressFormElement, addressFormElement, stockFormElement, "", "", "");
	}

	@Override
	protected final Object createStatusElement() {
		if (isNew || purchaseStatus == Purchase.PurchaseStatus.draft) {
			// Under startDraft the status is shown read-only. Under proposeNothing the combo also
			// allows an empty value. Under the other settings a value is required.
			if (Settings.get().purchaseCreateStatus != Settings.OrderCreateStatus.startDraft) {
				String nullString = Settings.get().purchaseCreateStatus == Settings.OrderCreateStatus.proposeNothing ? "" : ComboBoxFormElement.NO_NULL_STRING;
				return new ComboBoxFormElement<>($.getOrderStatus(), STATUS_NEW, nullString);				
			} {
				return Form.readonly($.getOrderStatus());
			}
		} else {
			// Once a purchase is past draft, its status is never editable here.
			return Form.readonly($.getOrderStatus());
		}
	}

	@Override
	public boolean indicate(List<ValidationMessage> validationMessages) {
		// the status is edited through the order status element,
		// so messages for the status are moved to that element
		validationMessages = validationMessages.stream().map(m -> {
			if (m.getKey() == Keys.getProperty($.status)) {
				return new ValidationMessage($.getOrderStatus(), m.getFormattedText());
			} else {
				return m;
			}
		}).toList();

		return super.indicate(validationMessages);
	}
	
}
