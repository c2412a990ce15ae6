/*
 * Builds the table row form for each invoice position. Article rows get article number, text,
 * quantity columns, VAT, price and value laid out through ArticleRow; other row types go to the
 * base factory's fillNonArticleRow. The invoice form's NewInvoiceType decides the quantity
 * columns: a sale invoice shows delivered and invoiced quantities and an editable quantity to
 * invoice, and a delivery invoice shows quantity read-only. The form's updatePositions is handed
 * to the base class as the change callback.
 */
package lish.frontend.order;

import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MoneyFormElement;
import lish.model.order.Position;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.TextFormElement;

public class InvoicePositionFormFactory extends PositionFormFactory<Invoice, InvoicePosition> {
	/**
	 * Read on every row for its NewInvoiceType.
	 */
	private final InvoiceForm invoiceForm;
	
	public InvoicePositionFormFactory(InvoiceForm orderForm, InvoicePosition position) {
		super(orderForm::updatePositions, position, false);
		this.invoiceForm = orderForm;
	}

	@Override
	public Form<InvoicePosition> create(InvoicePosition rowPosition, int row, boolean editable) {
		Form<InvoicePosition> form = createForm(editable);
		Invoice order = rowPosition.getOrder();
		
		Object posFormElement = $.getPositionText();
		if (rowPosition.type == Position.PositionType.article) {
			form.setIgnoreCaption(ignoreCaption(rowPosition, row));
			Object articleFormElement = new TextFormElement($.article.number);
			Object textFormElement = createTextFormElement();
			Object qtySaleFormElement = createQtySaleFormElement(rowPosition);
			Object qtyDeliveredFormElement = createQtyDeliveredFormElement(rowPosition);
			Object qtyInvoicedFormElement = createQtyInvoicedFormElement(rowPosition);
			Object qtyFormElement = createQtyFormElement(form, rowPosition);
			Object vatFormElementElement = createVatFormElement(order, rowPosition);
			Object displayPrice = createDisplayPriceFormElement(row, rowPosition);
			Object displayValue = new MoneyFormElement($.getDisplayValue(), false);
			ArticleRow formElements = new ArticleRow(posFormElement, articleFormElement, textFormElement, form.columns);
			// Quantity columns take widths 2, 1, 1 and 2 plus a filler of 1; the sale, delivered
			// and invoiced elements may be null, depending on the invoice type.
			formElements.add(qtySaleFormElement, 2);
			formElements.add(qtyDeliveredFormElement, 1);
			formElements.add(qtyInvoicedFormElement, 1);
			formElements.add(qtyFormElement, 2);
			formElements.add("", 1);
			formElements.add(vatFormElementElement, displayPrice, displayValue);
			form.line(formElements.toArray());
		} else {
			fillNonArticleRow(form, posFormElement, rowPosition, row, editable);
		}
		return form;
	}

	@Override
	protected Object createQtyFormElement(Form<InvoicePosition> form, InvoicePosition rowPosition) {
		Object qty;
		// Delivery invoices show quantity as read-only text. Other types get an editable field
		// with a fixed caption instead of the default one, and its CSS class is reset to null.
		if (invoiceForm.getNewInvoiceType() == InvoiceForm.NewInvoiceType.delivery) {
			qty = new TextFormElement($.qty);
		} else {
			qty = new BigDecimalFormElement($.qty, true) {
				@Override
				public String getCaption() {
					return "Verrechnen";
				}
			};
			LisheaneFrontend.setCssClass(((BigDecimalFormElement) qty).getComponent(), null);
		}
		return qty;
	}

	@Override
	protected Object createAvailableQtyElement(Form<InvoicePosition> form, InvoicePosition position) {
		// Invoices have no available-quantity column.
		return null;
	}

	protected Object createQtySaleFormElement(InvoicePosition rowPosition) {
		// Always null, because invoices have no sale-quantity column.
		return null;
	}

	protected Object createQtyDeliveredFormElement(InvoicePosition rowPosition) {
		// Delivered and invoiced quantities are shown only for sale invoices.
		if (invoiceForm.getNewInvoiceType() == InvoiceForm.NewInvoiceType.sale) {
			return createQtyFormElement($.qtyDelivered);
		}
		return null;
	}

	protected Object createQtyInvoicedFormElement(InvoicePosition rowPosition) {
		if (invoiceForm.getNewInvoiceType() == InvoiceForm.NewInvoiceType.sale) {
			return createQtyFormElement($.qtyInvoiced);
		}
		return null;
	}

	@Override
	protected Object createDisplayPriceFormElement(int row, InvoicePosition position) {
		// Price is read-only text on every article row, whatever the row or editability.
		return new TextFormElement($.price);
	}
}
