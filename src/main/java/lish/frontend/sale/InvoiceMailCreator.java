/*
 * Mails an open invoice from a preview form. Validation requires a valid email address. Saving
 * stores the invoice only if its email or note differs from the selected original, then always
 * sends the mail and returns the invoice unchanged.
 */
package lish.frontend.sale;

import java.text.MessageFormat;
import java.util.List;

import lish.frontend.order.OrderEditor;
import lish.frontend.util.EmailFormat;
import lish.frontend.util.MailUtil;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.PositionBase;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class InvoiceMailCreator extends OrderEditor<Invoice, InvoicePosition> {

	public InvoiceMailCreator() {
		super(Invoice.$, InvoicePosition.$);
	}

	@Override
	protected boolean accept(Class<? extends OrderBase<?,?>> clazz, OrderStatus status) {
		// Any order class with status open is accepted.
		return status == OrderStatus.open;
	}

	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("InvoiceMailCreator.title"), getObject().number);
	}
	
	@Override
	protected Form<Invoice> createForm() {
		return new SaleConfirmationCreator.SendPreviewOrderForm<>(Invoice.$);
	}
	
	@Override
	protected void validateOrder(Invoice object, List<ValidationMessage> validationMessages) {
		super.validateOrder(object, validationMessages);
		// A missing or malformed email address marks the email field invalid.
		if (StringUtils.isEmpty(object.email) || !EmailFormat.isValid(object.email, false)) {
			validationMessages.add(Validation.createInvalidValidationMessage(Invoice.$.email));
		}
	}

	@Override
	protected Invoice save(Invoice invoice) {
		OrderBase<? extends OrderBase<?, ? extends PositionBase<?,?>>, ? extends PositionBase<?, ? extends OrderBase<?,?>>> original = getSelectedOrder();
		if (original instanceof Invoice) {
			Invoice originalInvoice = (Invoice) original;
			// Only email and note are compared, so other edits made in the form are not stored by
			// this check.
			boolean changed = !StringUtils.equals(originalInvoice.email, invoice.email);
			changed |= !StringUtils.equals(originalInvoice.note, invoice.note);
			if (changed) {
				Backend.save(invoice);
			}
		}
		
		// Sent whether or not the invoice was saved, and also when the original is not an Invoice.
		MailUtil.instance.send(invoice);
		
		return invoice;
	}

}
