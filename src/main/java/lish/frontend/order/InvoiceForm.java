/*
 * Invoice variant of the order form, with a header of person, email and address, a position table
 * whose row factory depends on editability, and a payment group after the totals. The
 * NewInvoiceType given at construction is read by the row factory to decide which quantity columns
 * appear.
 */
package lish.frontend.order;

import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.model.finance.Account;
import lish.model.finance.Discount;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.IntegerFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.util.resources.Resources;

public class InvoiceForm extends OrderForm<Invoice, InvoicePosition> {

	/**
	 * Kind of invoice being created; InvoicePositionFormFactory switches its quantity columns on
	 * this value.
	 */
	public enum NewInvoiceType {
		sale, delivery
	}

	private final NewInvoiceType newInvoiceType;

	public InvoiceForm(NewInvoiceType newInvoiceType) {
		super(Invoice.$, true);
		this.newInvoiceType = newInvoiceType;
	}

	@Override
	public void buildGroupBaseEditable() {
		FormElementList b = new FormElementList();
		// Each header line pairs one field with an empty filler, so the widths add up to 12 (3 +
		// 9, 3 + 9, 4 + 8).
		b.add(new TextFormElement($.getPerson()), 3);
		b.add("", 9);
		line(b.toArray());

		b = new FormElementList();
		b.add($.email, 3);
		b.add("", 9);
		line(b.toArray());

		b = new FormElementList();
		OrderAddressFormElement invAddressFormElement = new OrderAddressFormElement($.address, true);
		b.add(invAddressFormElement, 4);
		b.add("", 8);
		line(b.toArray());
	}
	
	@Override
	protected void buildGroupPositions() {
		// Editable forms use InvoicePositionFormFactory for rows; otherwise rows come from
		// ReadOnlyPositionFormFactory. Both branches store the table in positionsFormElement.
		if (editable) {
			PositionFormFactory<Invoice, InvoicePosition> positionFormFactory = new InvoicePositionFormFactory(this, ($.getPositionKeys()));
			positionsFormElement = new TableFormElement<InvoicePosition>($.positions, positionFormFactory, editable);
			line(positionsFormElement);
		} else {
			ReadOnlyPositionFormFactory<Invoice, InvoicePosition> positionFormFactory = new ReadOnlyPositionFormFactory<>($.getPositionKeys(), isDirect(), true);
			positionsFormElement = new TableFormElement<InvoicePosition>($.positions, positionFormFactory, editable);
			line(positionsFormElement);
		}
	}

	@Override
	protected boolean showPositionOptions() {
		// Invoices offer no per-position options.
		return false;
	}

	@Override
	protected boolean totalLinesEditable() {
		// Total lines on invoices cannot be edited.
		return false;
	}

	public NewInvoiceType getNewInvoiceType() {
		return newInvoiceType;
	}

	@Override
	protected void buildTotals() {
		// The payment group is added after the inherited totals, so it is shown below them.
		super.buildTotals();
		
		group("payment");

		LisheaneForm.LisheaneCodeFormElement<Discount> discount = new LisheaneForm.LisheaneCodeFormElement<Discount>($.discount, ComboBoxFormElement.NO_NULL_STRING);
		IntegerFormElement paymentInDays = new IntegerFormElement($.getPaymentInDays(), true);
		ComboBoxFormElement<Account> account = new ComboBoxFormElement<>($.account, Account.get().liquide());
		LisheaneFrontend.setPlaceHolder(paymentInDays.getComponent(), Resources.getString("paymentInDays.placeHolder"));
		// Empty strings fill the leading slots and push payment days and the discount to the
		// right; discount is passed three times to take three slots.
		line("", "", "", "", "", "", "", "", paymentInDays, discount, discount, discount);
		line("", "", account);
	}
}
