/*
 * Builds table-row forms for the records linked to an order: type name, a link or number, status,
 * date, value as money, and a note spread over the remaining seven cells. The link depends on the
 * row's order type. A contact with a note opens a contact detail page holding that note, and
 * another type with a known class loads the order from the backend and shows its page. Any other
 * row shows the number as plain text. The supplier is queried again for every row and every click,
 * so it reflects the current list.
 */
package lish.frontend.order;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import lish.frontend.person.ContactTablePage;
import lish.frontend.sale.ActionFormElement;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.model.order.OrderBase;
import lish.model.order.OrderView;
import lish.model.person.Contact;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.util.resources.Resources;

public class RelatedOrderTableFormFactory implements TableFormElement.TableRowFormFactory<OrderView> {

	private final Page page;
	private final Supplier<List<OrderView>> relatedOrders;

	public RelatedOrderTableFormFactory(Page page, Supplier<List<OrderView>> relatedOrders) {
		this.page = page;
		this.relatedOrders = Objects.requireNonNull(relatedOrders);
	}

	@Override
	public Form<OrderView> create(OrderView object, int row, boolean edit) {
		Form<OrderView> detailForm = new Form<>(false, 12, 50);
		// Same caption rule as for files: with more than three links, only the first row shows
		// captions.
		detailForm.setIgnoreCaption(relatedOrders.get().size() > 3 && row > 0);
		if (row == 0) {
			detailForm.addTitle("Verknüpfungen");
		}
		Object note = createNoteElement(object);
		detailForm.line(OrderView.$.getOrderTypeName(), createLinkFormElement(object), OrderView.$.status, OrderView.$.date, LisheaneForm.money(OrderView.$.value), note, note, note, note, note, note, note);
		LisheaneFrontend.setCssClass(detailForm.getContent(), "RelatedOrderTable");
		return detailForm;
	}

	protected final Object createLinkFormElement(OrderView object) {
		if (object.orderType == OrderView.OrderType.Contact) {
			// The label is a resource looked up by the contact-type class name joined with the
			// row's number. Without a note the label stays plain text and is not clickable.
			String s = Resources.getString(Contact.ContactType.class.getSimpleName() + "." + object.number);
			if (object.note == null) {
				return s;
			} else {
				Action action = new Action(s) {
					@Override
					public void run() {
						// The contact shown is a new object whose only set field is the note text,
						// so the detail page displays the note rather than a stored contact.
						Contact c = new Contact();
						c.text = object.note;
						if (page != null) {
							Frontend.showDetail(page, new ContactTablePage.ContactDetailPage(c));
						} else {
							Frontend.show(new ContactTablePage.ContactDetailPage(c));
						}
					}
				};
				return new ActionFormElement(action, "Notiz", true);
			}
		} else if (object.orderType != null && object.orderType.getClazz() != null) {
			Action action = new Action(object.number) {
				@Override
				public void run() {
					// The read result is cast to an order base, and the page is built with the
					// full related list. If createPage returns null, the click has no visible
					// effect.
					OrderBase<?, ?> order = (OrderBase<?, ?>) Backend.read(object.orderType.getClazz(), object.id);
					Page page = order.createPage(relatedOrders.get());
					if (page != null) {
						Frontend.show(page);
					}
				}
			};
			return new ActionFormElement(action, "Nummer", true);
		} else {
			return new TextFormElement(OrderView.$.number);
		}
	}

	protected final Object createNoteElement(OrderView object) {
		if (object.orderType == OrderView.OrderType.Contact && object.note != null) {
			// The note is cut to its first 30 characters, so a 45-character note shows characters
			// 0 to 29, while a shorter note appears whole.
			return object.note.substring(0, Math.min(object.note.length(), 30));
		} else {
			return OrderView.$.note;
		}
	}
}
