/*
 * Builds the common layout of order-like forms and keeps the chosen person in step with the
 * address elements and the person action button. The layout is built lazily on the first call to
 * getContent or getProperties; buildForm runs the group builders in a fixed order and may run only
 * once, while subclasses fill in the empty hooks. Editable forms get a person lookup with
 * dependent email and tariff plus an address element, and read-only forms pick their cells from
 * the runtime type of the key object. PersonEditorAction creates or edits the person and passes
 * the result back through newPerson.
 */
package lish.frontend.order;

import java.util.Collection;

import lish.LisheaneAuthentication;
import lish.backend.common.NextNumberTransaction;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.frontend.person.PersonEditor;
import lish.frontend.person.PersonForm;
import lish.frontend.sale.ActionsFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LinkFormElement;
import lish.frontend.util.LisheaneForm;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.PositionBase;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.properties.Property;
import org.minimalj.util.resources.Resources;

public class OrderBaseForm<ORDER extends OrderBase<ORDER, POS>, POS extends PositionBase<POS, ORDER>> extends LisheaneForm<ORDER> {

	/**
	 * Key object whose fields serve as property keys; the instanceof checks on it choose the
	 * layout for each order type.
	 */
	protected final ORDER $;

	/**
	 * Set by setObject; the person action and the related-table suppliers read it, so it must be
	 * set before they run.
	 */
	protected ORDER order;
	protected PersonFormElement personFormElement;
	private Action personEditorAction = new PersonEditorAction(Resources.getString("PersonEditorAction"));
	private Action personCreatorAction = new PersonEditorAction(Resources.getString("PersonCreatorAction"));
	/**
	 * Starts with the create action; personChanged switches it to the edit action once a person is
	 * present.
	 */
	protected ActionsFormElement personActions = new ActionsFormElement(personCreatorAction);

	/**
	 * These can be null, for example before building or in read-only forms, so personChanged
	 * checks each one before using it.
	 */
	protected OrderAddressFormElement addressFormElement;
	protected OrderAddressFormElement delAddressFormElement;
	protected OrderAddressFormElement invAddressFormElement;

	private boolean built = false;

	public OrderBaseForm(ORDER keys, boolean editable) {
		this(keys, editable, 20);
	}

	public OrderBaseForm(ORDER keys, boolean editable, int columnWidth) {
		super(editable, 24, columnWidth);
		$ = keys;
	}

	public void setObject(ORDER order) {
		this.order = order;
		// personChanged runs before super.setObject, so the address actions and the person button
		// already match the order's person when the form takes the order's values.
		personChanged(order.getPerson());
		super.setObject(order);
	}

	// Da es zwei Methoden getContent / getProperties gibt, muss das ausgelagert werden.
	private void assertNotBuild() {
		// A second build would add the groups again, so it fails once built is set.
		if (built) {
			throw new IllegalStateException("Form cannot be changed");
		}
	}

	@Override
	public Frontend.FormContent getContent() {
		// Both entry points build on demand, because either may be called first.
		if (!built) {
			buildForm();
		}
		return super.getContent();
	}

	@Override
	public Collection<Property> getProperties() {
		if (!built) {
			buildForm();
		}
		return super.getProperties();
	}

	protected void buildForm() {
		assertNotBuild();

		buildGroupBase();
		// The subject group with the note is built only when editable; read-only forms show the
		// note in the base group.
		if (editable) {
			buildGroupSubject();
		}
		buildGroupPositionOptions();
		buildGroupPositions();
		buildTotals();
		buildRelatedOrders();
		built = true;
	}

	public void buildGroupBase() {
		group("base");
		if (editable) {
			buildGroupBaseEditable();
		} else {
			buildGroupBaseReadOnly();
		}
	}

	protected void buildGroupBaseEditable() {
		FormElementList b;

		b = new FormElementList();
		// Choosing a person in the lookup calls personChanged with the selected view.
		personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), personView -> personChanged((PersonView) personView));
		b.add(personFormElement, 3);
		b.add(personActions);
		// Email follows the selected person and becomes null when the person is cleared.
		addDependency($.getPerson(), (personValue, orderValue) -> ((PersonView) personValue) != null ? ((PersonView) personValue).getEmail() : null, $.email);
		// Preistabelle nur bei Order
		if ($ instanceof Order) {
			// Only orders carry a tariff: the person's tariff is taken when one is set, otherwise
			// the order keeps its current tariff.
			addDependency($.getPerson(), (personValue, orderValue) -> ((PersonView) personValue) != null ? ((PersonView) personValue).tariff : ((Order<?, ?>) orderValue).tariff,
					((Order<?,?>) $).tariff);
		}
		b.add("", 4);
		// A department selector appears only with more than one department; otherwise an empty
		// cell keeps the columns aligned.
		if (LisheaneAuthentication.getDepartments().size() > 1) {
			b.add(new LisheaneCodeFormElement($.department, ComboBoxFormElement.NO_NULL_STRING));
		} else {
			b.add("");
		}
		b.add("");
		
		b.add($.date);
		b.add(createStatusElement());
		// Cells total twelve: person 3, actions 1, blank 4, department 1, blank 1, date 1, status
		// 1.
		line(b.toArray());
		
		b = new FormElementList();
		b.add($.email, 4);
		b.add("", 8);
		line(b.toArray());

		b = new FormElementList();
		addressFormElement = new OrderAddressFormElement($.address);
		// Wrapping with notEmpty makes the main address required.
		b.add(Form.notEmpty(addressFormElement));
		b.add("", 2);
		line(b.toArray());
	}

	/**
	 * Hook that subclasses override to put a different element in the status cell.
	 */
	protected Object createStatusElement() {
		// standard ist einfach OrderStatus
		return $.getOrderStatus();
	}
	
	public final void buildGroupBaseReadOnly() {
		FormElementList b;
		
		b = new FormElementList();
		b.add(new LinkFormElement($.getPerson(), $.getPersonCriteria()), 4);
		b.add("");
		if ($ instanceof Order) {
			Order<?,?> order = (Order<?, ?>) $;
			b.add(order.yourReference);
			b.add(order.ourReference);
		} else {
			b.add("", 2);
		}
		// Rows sum to twelve columns: person 4, blank 1, references 2, department 2, then two date
		// cells and status 1.
		b.add(LisheaneAuthentication.getDepartments().size() > 1 ? $.department : "", 2);
		
		// Invoices show date and due date; other types put a blank before the date so it stays in
		// the same column.
		if ($ instanceof Invoice) {
			Invoice invoice = (Invoice) $;
			b.add($.date);
			b.add(invoice.dueDate);
		} else {
			b.add("");
			b.add($.date);
		}
		b.add(createStatusElement());
		
		line(b.toArray());
		
		b = new FormElementList();
		b.add($.email, 4);
		// Every branch fills eight columns after the four-wide email; for a sale that is 4 blanks
		// plus four one-column values.
		if ($ instanceof Sale) {
			Sale sale = (Sale) $;
			b.add("", 4);
			b.add(sale.paymentType, 1);
			b.add(sale.paymentInDays, 1);
			b.add(money(sale.valueInvoiced), 1);
			b.add(money(sale.valuePaid), 1);
		} else if ($ instanceof Delivery) {
			b.add("", 5);
			b.add("", 3);
		} else if ($ instanceof Intake) {
			final Intake intake = (Intake) $;
			b.add("", 3);
			b.add(intake.toStock, 3);
			b.add("", 2);
		} else if ($ instanceof AbstractInvoiceOrBill) {
			AbstractInvoiceOrBill<?, ?> invoiceOrBill = (AbstractInvoiceOrBill<?, ?>) $;
			b.add("", 5);
			b.add(money(invoiceOrBill.value), 1);
			b.add(money(invoiceOrBill.valuePaid), 1);
			b.add(money(invoiceOrBill.getValueOpen()), 1);
		} else {
			b.add("", 8);
		}
		line(b.toArray());

		b = new FormElementList();
		// Row widths: display address 2, two sale addresses or one blank of 4, source stock or
		// blank 2, and note 4, making twelve.
		b.add(new AddressReadOnlyFormElement($.getAddressDisplay()), 2);
		if ($ instanceof Sale) {
			final Sale sale = (Sale) $;
			AddressReadOnlyFormElement deliveryAddress = new AddressReadOnlyFormElement(sale.getDeliveryAddress());
			b.add(deliveryAddress, 2);
			b.add(new AddressReadOnlyFormElement(sale.invAddress), 2);
		} else {
			b.add("", 4);
		}
		b.add($ instanceof Delivery ? ((Delivery)$).fromStock : "", 2);
		b.add($.note, 4);
		line(b.toArray());
	}

	protected void buildGroupSubject() {
		group("subject");
		line("", "", $.note);
	}

	protected void buildGroupPositionOptions() {
		// Optionen für den Aufbau der PositionOptions
	}

	protected void buildGroupPositions() {
		group("positions");
	}

	protected void buildTotals() {
	}

	protected void buildGroupFooter() {
		// The footer group appears only when the key object carries order texts; editable forms
		// get a text field, read-only ones a text display.
		if ($ instanceof OrderBase.OrderWithTexts) {
			group("footer");
			String footer = ((OrderBase.OrderWithTexts) $).getOrderTexts().footer;
			line(editable ? new StringFormElement(footer, 3) : new TextFormElement(footer), "");
		}
	}

	protected void buildRelatedOrders() {
		// Related files and orders are listed only in read-only forms, and captions are hidden for
		// this group.
		if (!editable) {
			setIgnoreCaption(true);
			group("relatedOrders");

			// The suppliers read order when called, so the tables follow whichever order setObject
			// last set.
			RelatedFilesTableFormFactory relatedFilesTableFormFactory = new RelatedFilesTableFormFactory(null, () -> order.relatedFiles);
			line(new TableFormElement($.getRelatedFiles(), relatedFilesTableFormFactory, false));
			RelatedOrderTableFormFactory relatedOrderTableFormFactory = new RelatedOrderTableFormFactory(null, () -> order.relatedOrders);
			line(new TableFormElement($.getRelatedOrders(), relatedOrderTableFormFactory, false));
		}
	}
	
	/**
	 * Presets a new person: default country, customer flag when the criteria are customers and
	 * supplier flag otherwise, and the company flag for purchases and bills.
	 */
	protected void init(Person person) {
		person.address.country = Settings.get().country;
		if ($.getPersonCriteria() == Person.CUSTOMER) {
			person.isCustomer = true;
		} else {
			person.isSupplier = true;
		}
		if ($ instanceof Purchase || $ instanceof Bill) {
			person.isCompany = true;
		}
	}

	protected void newPerson(Person person) {
		// Puts the new person into the lookup element and then updates the address elements and
		// the action button.
		personFormElement.setPerson(person);
		personChanged(person);
	}

	protected void personChanged(PersonView personView) {
		// The view is converted to its full Person before the address elements use its addresses.
		Person person = ViewUtils.viewed(personView);
		personChanged(person);
	}

	protected void personChanged(Person person) {
		if (addressFormElement != null) {
			addressFormElement.setPerson(person);
		}
		if (delAddressFormElement != null) {
			delAddressFormElement.setPerson(person);
		}
		if (invAddressFormElement != null) {
			invAddressFormElement.setPerson(person);
		}

		// Without a person the button offers creation, and with one it offers editing.
		if (person == null) {
			personActions.setAction(personCreatorAction);
		} else {
			personActions.setAction(personEditorAction);
		}
	}

	public class PersonEditorAction extends Action {

		public PersonEditorAction(String name) {
			super(name);
		}

		@Override
		public void run() {
			// Without a person a new one is numbered from the person sequence, preset by init, and
			// opened with a form type chosen from the criteria and the order type.
			if (order.getPerson() == null) {
				Person person = new Person();
				person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
				init(person);
				boolean addressNotEmpty = true;
				PersonForm.PersonFormType personFormType = PersonForm.PersonFormType.NEW_PERSON;
				if ($.getPersonCriteria() == Person.CUSTOMER) {
					personFormType = PersonForm.PersonFormType.NEW_CUSTOMER;
				} else if ($.getPersonCriteria() == Person.SUPPLIER) {
					personFormType = PersonForm.PersonFormType.NEW_SUPPLIER;
				}
				if (order instanceof Sale) {
					// A sale needs an address when the setting requires it or the sale is a
					// delivery; for example, a delivery sale with the setting off still gets
					// NEW_CUSTOMER_WITH_ADDRESS.
					addressNotEmpty = (Settings.get().saleCustomerAddressNotEmpty || ((Sale) order).saleType == Sale.SaleType.delivery);
					personFormType = addressNotEmpty ? PersonForm.PersonFormType.NEW_CUSTOMER_WITH_ADDRESS : PersonForm.PersonFormType.NEW_CUSTOMER;
					person.isCustomer = true;
				} else if (order instanceof Bill) {
					// For a bill the address is required unless the bill is already paid.
					addressNotEmpty = (((Bill) order).status != Invoice.InvoiceStatus.paid);
					personFormType = addressNotEmpty ? PersonForm.PersonFormType.NEW_SUPPLIER_WITH_ADDRESS : PersonForm.PersonFormType.NEW_SUPPLIER;
					person.isSupplier = true;
				}

				// The saved person comes back through newPerson, which fills the lookup and the
				// address elements.
				new PersonEditor(person, personFormType).run(OrderBaseForm.this::newPerson);
			} else {
				// An existing person is loaded in full and edited with the plain person form, and
				// the result goes through newPerson as well.
				new PersonEditor(ViewUtils.viewed(order.getPerson()), PersonForm.PersonFormType.PERSON).run(result -> newPerson(result));
			}
		}
	}

}
