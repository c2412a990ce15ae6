/*
 * Confirms a draft or open sale. It shows a read-only preview, mails the sale when sendMail is
 * set, marks it open and saves it together with its deliveries. The nested SendPreviewOrderForm is
 * generic over order and position types, so OfferSendEditor reuses it. It overrides OrderForm's
 * build hooks to lay out person, email, address, note, subject and footer, and turns off editable
 * positions, links and totals.
 */
package lish.frontend.sale;

import java.text.MessageFormat;
import java.util.List;

import lish.LisheaneAuthentication;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.frontend.order.OrderEditor;
import lish.frontend.order.OrderForm;
import lish.frontend.util.EmailFormat;
import lish.frontend.util.FormElementList;
import lish.frontend.util.MailUtil;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.Position;
import lish.model.sale.Delivery;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class SaleConfirmationCreator extends OrderEditor<Sale, SalePosition> {

	public SaleConfirmationCreator() {
		super(Sale.$, SalePosition.$);
	}

	@Override
	protected boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		return status == OrderStatus.draft || status == OrderStatus.open;
	}
	
	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString(SaleConfirmationCreator.class.getSimpleName() + ".title"), getObject().number);
	}
	
	@Override
	protected Form<Sale> createForm() {
		return new SendPreviewOrderForm<>(Sale.$);
	}

	public static class SendPreviewOrderForm<ORDER extends Order<ORDER, POS>, POS extends Position<POS, ORDER>> extends OrderForm<ORDER, POS> {

		public SendPreviewOrderForm(ORDER keys) {
			super(keys, true);
		}

		@Override
		protected Object createStatusElement() {
			return ""; // don't display order status
		}
		
		@Override
		protected void buildGroupBaseEditable() {
			// Each FormElementList becomes one form line; empty strings fill cells so the fields
			// of consecutive lines stay aligned.
			FormElementList b = new FormElementList();
			b.add(new TextFormElement($.getPerson()), 4);
			b.add("", 4);
			// The department field appears only when the user has more than one department;
			// otherwise an empty cell keeps the layout.
			if (LisheaneAuthentication.getDepartments().size() > 1) {
				b.add(new TextFormElement($.department));
			} else {
				b.add("");
			}
			b.add("");
			b.add(readonly($.date));
			b.add("");
			line(b.toArray());
			
			b = new FormElementList();
			b.add($.email, 4);
			b.add("", 8);
			line(b.toArray());
			
			b = new FormElementList();
			b.add(new AddressReadOnlyFormElement($.address));
			b.add("");
			b.add(new StringFormElement($.note, 5));
			line(b.toArray());
		}
		
		@Override
		protected void buildGroupSubject() {
			group("subject");
			Object subject = readonly($.getOrderTexts().subject);
			Object header = readonly($.getOrderTexts().header);
			line(subject, subject, "", "", readonly($.ourReference), readonly($.yourReference), "", "", "", "", "", "");
			line(header, "");
		}
		
		protected boolean showPositionOptions() {
			return false;
		}

		protected boolean isGroupPositionsEditable() {
			return false;
		}

		protected boolean createLinks() {
			return false;
		}

		protected boolean totalLinesEditable() {
			return false;
		}

		@Override
		protected void buildRelatedOrders() {
			group("footer");
			line(readonly($.getOrderTexts().footer), "");
			// Only a Sale key object has sendMail, so the email group is added for sales and left
			// out when the form previews an offer.
			if ($ instanceof Sale sale$) {
				group("email");
				line(sale$.sendMail);
			}
		}
	}

	@Override
	protected void validateOrder(Sale sale, List<ValidationMessage> validationMessages) {
		super.validateOrder(sale, validationMessages);
		// The address is checked only when mail is to be sent; Boolean.TRUE.equals treats a null
		// sendMail as no.
		if (Boolean.TRUE.equals(sale.sendMail) && (StringUtils.isEmpty(sale.email) || !EmailFormat.isValid(sale.email, false))) {
			validationMessages.add(Validation.createInvalidValidationMessage(Sale.$.email));
		}
	}
	
	@Override
	protected Sale save(Sale sale) {
		if (Boolean.TRUE.equals(sale.sendMail)) {
			MailUtil.instance.send(sale);
		}
		// The sale becomes open whether or not a mail was sent.
		sale.status = Sale.SaleStatus.open;
		// Loads the deliveries already linked to this sale so the save transaction handles them
		// along with the sale.
		sale.deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale));
		return Backend.execute(new SaleEditor.SaleEditorTransaction(sale));
	}
}
