/*
 * Lays out the editable header and totals of a sale form, with fields chosen by sale type, sale
 * status and whether anything is already invoiced. The header has three lines: customer, delivery
 * selection, department, date and status; then email, delivery date and stock, and payment type or
 * invoiced value; then customer, delivery and invoice addresses. Person dependencies copy payment
 * settings from a newly chosen customer. createStatusElement picks the status widget from creation
 * settings and sale type, and buildTotals adds the payment line and, when payment is still
 * editable, the account.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import lish.LisheaneAuthentication;
import lish.frontend.order.OrderAddressFormElement;
import lish.frontend.order.OrderForm;
import lish.frontend.order.PersonFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.StockFormElement;
import lish.model.admin.Settings;
import lish.model.admin.Settings.OrderCreateStatus;
import lish.model.finance.Discount;
import lish.model.order.OrderStatus;
import lish.model.sale.Sale;
import lish.model.sale.Sale.SaleStatus;
import lish.model.sale.Sale.SaleType;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.CodeFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.IntegerFormElement;
import org.minimalj.frontend.form.element.SelectionFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.resources.Resources;

public class SaleForm extends OrderForm<Sale, SalePosition> {

	/**
	 * Status choices offered while a sale is new or still a draft; services may jump straight to
	 * processing or closed.
	 */
	private static final List<OrderStatus> STATUS_NEW = List.of(OrderStatus.draft, OrderStatus.open);
	private static final List<OrderStatus> STATUS_NEW_SERVICE = List.of(OrderStatus.draft, OrderStatus.open, OrderStatus.processing, OrderStatus.closed);

	/**
	 * Choices for existing service and project sales; draft is no longer offered.
	 */
	private static final List<OrderStatus> STATUS_SERVICE = List.of(OrderStatus.open, OrderStatus.processing, OrderStatus.closed);
	private static final List<OrderStatus> STATUS_PROJECT = List.of(OrderStatus.open, OrderStatus.closed);

	private final boolean isNew;
	private final SaleType saleType;
	private final SaleStatus saleStatus;
	private final BigDecimal valueInvoiced;
	
	/**
	 * Run by the stock field when the source stock changes, so the editor can refresh available
	 * quantities.
	 */
	private final Runnable updateQtyAvailable;

	@SuppressWarnings("unchecked")
	public SaleForm(boolean isNew, SaleType saleType, SaleStatus saleStatus, BigDecimal valueInvoiced, Runnable updateQtyAvailable) {
		super(Sale.$, true);
		this.isNew = isNew;
		this.saleType = Objects.requireNonNull(saleType);
		this.saleStatus = saleStatus;
		this.valueInvoiced = valueInvoiced;
		this.updateQtyAvailable = updateQtyAvailable;

	}

	@Override
	protected boolean isDirect() {
		return saleType == SaleType.direct;
	}
	
	@Override
	public void buildGroupBaseEditable() {
		FormElementList b = new FormElementList();

		// Customer, department and date stay editable only for new, open or draft sales; otherwise
		// they are shown read-only.
		boolean changeable = isNew || saleStatus == SaleStatus.open || saleStatus == SaleStatus.draft;
		
		if (changeable) {
			personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), p -> personChanged(p));
			// A customer is mandatory except for direct sales.
			Object personNotEmptyFormElement = Form.notEmpty(personFormElement, !isDirect());
			b.add(personNotEmptyFormElement, 3);
			b.add(personActions);
			
			// Choosing a customer copies its payment type, tariff, email and payment days; without
			// a customer the sale keeps its own values, except email which is cleared.
			addDependency($.getPerson(), (person, order) -> person != null && person.paymentType != null ? person.paymentType : order.paymentType, $.paymentType);
			addDependency($.getPerson(), (person, order) -> person != null ? person.tariff : order.tariff, $.tariff);
			addDependency($.getPerson(), (person, order) -> person != null ? person.getEmail() : null, $.email);
			addDependency($.getPerson(), (person, order) -> person != null ? person.getPaymentInDays() : order.paymentInDays, $.paymentInDays);
		} else {
			b.add(new TextFormElement($.getPerson()), 4);
		}
		
		SelectionFormElement<?> deliverySelectionFormElement = new SelectionFormElement<>(($).getDeliverySelection());
		b.add(deliverySelectionFormElement, 2);
		// Blank cells keep the following fields aligned across lines.
		b.add("", 2);

		if (isDirect())	{
			b.add("");
		}		
		
		if (changeable) {
			if (LisheaneAuthentication.getDepartments().size() > 1) {
				b.add(new CodeFormElement($.department, ComboBoxFormElement.NO_NULL_STRING));
			} else {
				b.add("");
			}
			b.add("");
			b.add($.date);
			addDependencyDate();
		} else {
			b.add(LisheaneAuthentication.getDepartments().size() > 1 ? Form.readonly($.department) : "");
			b.add("");
			b.add(Form.readonly($.date));
		}
		
		if (!isDirect()) { // status must not be displayed for directSale
			b.add(createStatusElement());
		}
		
		line(b.toArray());

		b = new FormElementList();
		
		b.add($.email, 4);
		
		// Remembers where the delivery area starts so it can be padded to a fixed width below.
		int elementCountBeforeDelivery = b.size();

		if (saleType == SaleType.delivery) {
			b.add($.delivery.date);
			
			if (Boolean.TRUE.equals(Settings.get().deliveryDateWithTime)) {
				b.add($.delivery.time);
			}

			// Switching the selected delivery refreshes the delivery fields bound above.
			addDependency($.getDeliverySelection(), $.delivery);
		}
		
		// The stock selector only appears when more than one stock exists and the sale delivers
		// goods.
		if ((saleType == SaleType.delivery || saleType == SaleType.direct) && Stock.moreThanOneAvailable()) {
			b.add(new StockFormElement($.delivery.fromStock, updateQtyAvailable), 2);
		}
		
		// Pads with empty cells until four entries follow the email; a delivery date alone with no
		// stock or time adds three.
		while (b.size() < elementCountBeforeDelivery + 4) {
			b.add("");
		}
		
		if (saleType != SaleType.project) {
			// Payment type can only be chosen while nothing is invoiced; choosing one replaces the
			// account selection to match it.
			if (EmptyObjects.isEmpty(valueInvoiced)) {
				SelectionFormElement<?> paymentTypeComboBoxFormElement = new SelectionFormElement<>(($).getPaymentTypeSelection(), ComboBoxFormElement.NO_NULL_STRING);
				b.add(paymentTypeComboBoxFormElement, 4);
				addDependency($.getPaymentTypeSelection(), (SelectionObject, s) -> Sale.getAccountSelection(SelectionObject.selectedValue.paymentType()), $.account);
			} else {
				b.add("", 3);
				b.add(Form.readonly($.valueInvoiced));
			}
		} else {
			b.add("", 4);
		}
		line(b.toArray());

		b = new FormElementList();
		addressFormElement = new OrderAddressFormElement($.address);
		// The customer address is required only for non-direct sales and when the settings ask for
		// it.
		boolean addressNotEmpty = saleType != SaleType.direct && Settings.get().saleCustomerAddressNotEmpty;
		addressFormElement.setAddressNotEmpty(addressNotEmpty);
		b.add(Form.notEmpty(addressFormElement, addressNotEmpty));

		if (saleType == SaleType.delivery) {
			delAddressFormElement = new OrderAddressFormElement($.delivery.address, true) {
				@Override
				public String getCaption() {
					return Resources.getString("Sale.deliveryAddress");
				}
			};
			b.add(delAddressFormElement);
		} else {
			b.add("");
		}
		
		// Direct and already invoiced sales get no separate invoice address field.
		if (saleType == SaleType.direct || !EmptyObjects.isEmpty(valueInvoiced)) {
			b.add("");
		} else {
			invAddressFormElement = new OrderAddressFormElement($.invAddress, true);
			b.add(invAddressFormElement);
		}
		line(b.toArray());
	}
	
	@Override
	protected Object createStatusElement() {
		// A closed sale shows its status as plain text.
		if (saleStatus == SaleStatus.closed) {
			return new TextFormElement($.getOrderStatus());
		}
		
		if (isNew || saleStatus == SaleStatus.draft) {
			// With startDraft, new sales do not get a choice and fall through to the read-only
			// status.
			if (Settings.get().saleCreateStatus == OrderCreateStatus.startDraft) {
				// Skip to readonly
			} else {
				// With proposeNothing the combo box starts empty and is marked required, so the
				// user must pick a status.
				boolean includeEmptyString = Settings.get().saleCreateStatus == OrderCreateStatus.proposeNothing;
				String nullString = includeEmptyString ? "" : ComboBoxFormElement.NO_NULL_STRING;
				ComboBoxFormElement<OrderStatus> comboBoxFormElement = null;

				if (saleType == SaleType.service) {
					comboBoxFormElement = new ComboBoxFormElement<OrderStatus>($.getOrderStatus(), STATUS_NEW_SERVICE, nullString);
				} else if (saleType == SaleType.delivery) {
					comboBoxFormElement = new ComboBoxFormElement<OrderStatus>($.getOrderStatus(), STATUS_NEW, nullString);
				}
				
				// Direct and project sales get no combo box while new or draft and end up
				// read-only.
				if (comboBoxFormElement != null) {
					return includeEmptyString ? Form.notEmpty(comboBoxFormElement) : comboBoxFormElement; 
				}
			}
		} else {
			// Existing delivery and direct sales also show a read-only status; only services and
			// projects can change it.
			if (saleType == SaleType.service) {
				return new ComboBoxFormElement<OrderStatus>($.getOrderStatus(), STATUS_SERVICE, ComboBoxFormElement.NO_NULL_STRING);
			} else if (saleType == SaleType.project) {
				return new ComboBoxFormElement<OrderStatus>($.getOrderStatus(), STATUS_PROJECT, ComboBoxFormElement.NO_NULL_STRING);
			}
		}

		// readonly
		return Form.readonly($.getOrderStatus());
	}

	@Override
	protected void buildTotals() {
		super.buildTotals();
		group("payment");
		LisheaneForm.LisheaneCodeFormElement<Discount> discount = new LisheaneForm.LisheaneCodeFormElement<>($.discount, ComboBoxFormElement.NO_NULL_STRING);
		IntegerFormElement paymentInDays = new IntegerFormElement($.paymentInDays, true);
		LisheaneFrontend.setPlaceHolder(paymentInDays.getComponent(), Resources.getString("paymentInDays.placeHolder"));
		// Eight blank cells push payment days and a three-cell discount to the right edge.
		line("", "", "", "", "", "", "", "", paymentInDays, discount, discount, discount);
		// The account is shown under the same condition as the payment type selection in the
		// header.
		if (saleType != SaleType.project && EmptyObjects.isEmpty(valueInvoiced)) {
			line("", "", $.account);
		}
	}
}
