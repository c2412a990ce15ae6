/*
 * Acts on an order or invoice selected in a table and drafts a reminder for that customer.
 * selectionChanged records the selection and enables the editor only when accept approves its
 * order status. createObject then resolves the selection to an Invoice through getSelectedOrder
 * and adds one position for each open invoice of the customer. On save, the total is computed and
 * stored through SaveOrderTransaction.
 */
package lish.frontend.finance;

import java.util.List;

import lish.backend.order.SaveOrderTransaction;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.PersonView;
import lish.model.sale.Invoice;
import lish.model.sale.Reminder;
import lish.model.sale.ReminderPosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;

public class CreateReminderEditor extends Editor.SimpleEditor<Reminder> implements TablePage.ObjectAction<Object> {

	private Object selectedObject;
	private TableFormElement<ReminderPosition> positionsFormElement;

	public CreateReminderEditor() {
		// Stays disabled until a selection with an accepted status arrives.
		setEnabled(false);
	}

	@Override
	public final void selectionChanged(Object selectedObject) {
		this.selectedObject = selectedObject;
		OrderStatus status = null;
		// Only OrderView and Invoice supply a status, so any other selection, including null,
		// leaves the editor disabled.
		if (selectedObject instanceof OrderView) {
			status = ((OrderView) selectedObject).status;
		} else if (selectedObject instanceof Invoice)  {
			status = ((Invoice) selectedObject).getOrderStatus();
		} 
		setEnabled(status != null && accept(status));
	}

	/**
	 * An OrderView carries only an id, so the full Invoice is read from the backend. Any type
	 * other than OrderView, Invoice or null is rejected.
	 */
	public Invoice getSelectedOrder() {
		if (selectedObject instanceof OrderView) {
			return (Invoice) Backend.read(Invoice.class, ((OrderView) selectedObject).id);
		} else if (selectedObject instanceof Invoice)  {
			return (Invoice) selectedObject;
		} else if (selectedObject == null) {
			return null;
		} else {
			throw new IllegalArgumentException(selectedObject.toString());
		}
	}

	/**
	 * Subclasses can override this to allow other statuses. By default only open orders qualify.
	 */
	protected boolean accept(OrderStatus status) {
		return status == OrderStatus.open;
	}

	@Override
	protected Reminder createObject() {
		// The editor is only enabled for a selection with an accepted status, so at this point a
		// selection is present.
		Invoice order = getSelectedOrder();
		PersonView customer = order.getPerson();

		Reminder reminder = new Reminder();
		reminder.init();
		reminder.address = customer.address.toLine();
		reminder.setPerson(customer);
		reminder.status = Reminder.ReminderStatus.open;
		
		// Collects every open invoice of the same customer, not only the selected one, so a single
		// reminder covers all outstanding invoices.
		List<Invoice> openInvoices = Backend.find(Invoice.class, By.field(Invoice.$.customer, order.customer).and(By.field(Invoice.$.status, Invoice.InvoiceStatus.open)));
		for (Invoice openInvoice : openInvoices) {
			ReminderPosition reminderPosition = new ReminderPosition();
			reminderPosition.reminder = reminder;
			reminderPosition.invoice = openInvoice;
			reminder.positions.add(reminderPosition);
		}
		return reminder;
	}

	@Override
	protected Form<Reminder> createForm() {
		Form<Reminder> form = new Form<>(true, 6, 40);

		AddressReadOnlyFormElement addressFormElement = new AddressReadOnlyFormElement(Reminder.$.address);
		// The address element is passed twice so that it spans two of the six columns. The empty
		// strings leave cells blank before the dunning level.
		form.line(addressFormElement, addressFormElement, "", "", "", Reminder.$.dunningLevel);

		form.group("assignments");
		PositionFormFactory formFactory = new PositionFormFactory();
		positionsFormElement = new TableFormElement<>(Reminder.$.positions, formFactory, true);
		form.line(positionsFormElement);
		
		return form;
	}
	
	@Override
	public int getWidth() {
		return 900;
	}
	
	@Override
	protected void validate(Reminder reminder, List<ValidationMessage> validationMessages) {
		super.validate(reminder, validationMessages);
	}
	
	@Override
	protected Reminder save(Reminder reminder) {
		// The value is derived from the positions just before saving, so edits made in the table
		// are included.
		reminder.value = reminder.calcValue();
		Backend.execute(new SaveOrderTransaction(reminder));
		return reminder;
	}
	
	public static class PositionFormFactory implements TableFormElement.TableRowFormFactory<ReminderPosition> {

		@Override
		public Form<ReminderPosition> create(ReminderPosition rowPosition, int row, boolean editable) {
			Form<ReminderPosition> form = new Form<ReminderPosition>(editable, 10, 16);
			// Only the first row shows captions, which makes them act as the table header.
			form.setIgnoreCaption(row > 0);
			// Invoice number, date and value are read-only. Only the dunning level can be edited
			// on each row.
			form.line(Form.readonly(ReminderPosition.$.invoice.number), Form.readonly(ReminderPosition.$.invoice.date), "", Form.readonly(ReminderPosition.$.invoice.value), ReminderPosition.$.dunningLevel);
			return form;
		}
	}
}
