/*
 * Shows an offer as a read-only send preview and requires a valid email address. Saving mails the
 * offer, marks it open and stores it. Draft and open offers are both accepted, so an offer that is
 * already open can be sent again.
 */
package lish.frontend.sale;

import java.text.MessageFormat;
import java.util.List;

import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.OrderEditor;
import lish.frontend.util.EmailFormat;
import lish.frontend.util.MailUtil;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.sale.Offer;
import lish.model.sale.OfferPosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class OfferSendEditor extends OrderEditor<Offer, OfferPosition> {

	public OfferSendEditor() {
		super(Offer.$, OfferPosition.$);
	}

	@Override
	protected boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		// Only the status decides; the class is not checked here.
		return status == OrderStatus.draft || status == OrderStatus.open;
	}
	
	@Override
	public String getTitle() {
		// Fills the offer number into the title pattern from the resources.
		return MessageFormat.format(Resources.getString("OfferSendEditor.title"), getObject().number);
	}
	
	@Override
	protected Form<Offer> createForm() {
		return new SaleConfirmationCreator.SendPreviewOrderForm<>(Offer.$);
	}

	@Override
	protected void validateOrder(Offer object, List<ValidationMessage> validationMessages) {
		super.validateOrder(object, validationMessages);
		// Because saving always mails the offer, a missing address or one that EmailFormat rejects
		// adds a validation message for the email field, which blocks saving.
		if (StringUtils.isEmpty(object.email) || !EmailFormat.isValid(object.email, false)) {
			validationMessages.add(Validation.createInvalidValidationMessage(Offer.$.email));
		}
		
	}

	@Override
	protected Offer save(Offer offer) {
		// The mail goes out before the status change and the save, so if the save then fails, the
		// mail has already been sent.
		MailUtil.instance.send(offer);
		offer.status = Offer.OfferStatus.open;
		return Backend.execute(new SaveOrderTransaction<>(offer));
	}
}
