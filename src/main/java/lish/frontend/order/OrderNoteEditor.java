/*
 * Edits two notes in one dialog: the note of an order and the note of the person the order is
 * addressed to. It is enabled only while the selection is an OrderView or an OrderBase.
 * createObject resolves the selection to a full order, which means a backend read for a view, and
 * copies date, number, note and person fields into an OrderNoteEditModel. save writes each note
 * back only if it changed, with separate backend updates for the order and the person. save relies
 * on the order field that createObject set, so createObject must run first.
 */
package lish.frontend.order;

import java.time.LocalDate;

import lish.model.order.OrderBase;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.util.StringUtils;

/**
 * This Editor enables to change the note of an order and the note of the
 * addressee of the order directly.
 *
 */
public class OrderNoteEditor extends Editor<OrderNoteEditor.OrderNoteEditModel, OrderBase<?, ?>> implements TablePage.ObjectAction<Object> {

	/**
	 * Set by selectionChanged; order is filled in createObject and used by save.
	 */
	private Object selectedObject;
	private OrderBase<?, ?> order;

	public OrderNoteEditor() {
		// Starts disabled until a selection is passed to selectionChanged.
		setEnabled(false);
	}

	public OrderNoteEditor(OrderView order) {
		selectionChanged(order);
	}

	public final void selectionChanged(Object selectedObject) {
		this.selectedObject = selectedObject;
		// Any other selection, including null, disables the editor.
		setEnabled(selectedObject instanceof OrderView || selectedObject instanceof OrderBase);
	}

	@SuppressWarnings("unchecked")
	public OrderBase<?, ?> getSelectedOrder() {
		if (selectedObject instanceof OrderView) {
			OrderView orderView = (OrderView) selectedObject;
			// A view holds only type and id, so the full order is read from the backend using the
			// class given by its order type.
			return (OrderBase<?, ?>) Backend.read((Class) orderView.orderType.getClazz(), orderView.id);
		} else if (selectedObject instanceof OrderBase) {
			return (OrderBase<?, ?>) selectedObject;
		} else {
			// A null selection throws NullPointerException here from toString rather than this
			// exception.
			throw new IllegalArgumentException(selectedObject.toString());
		}
	}

	@Override
	protected OrderNoteEditModel createObject() {
		order = getSelectedOrder();
		OrderNoteEditModel editModel = new OrderNoteEditModel();
		editModel.noteOrder = order.note;
		editModel.date = order.date;
		editModel.orderNumber = order.number;
		editModel.setPerson(order.getPerson());
		return editModel;
	}

	@Override
	protected Form<OrderNoteEditModel> createForm() {
		Form<OrderNoteEditModel> form = new Form<>(2);
		// Date, number, person name and person number are read-only; only the two notes can be
		// edited.
		form.line(Form.readonly(OrderNoteEditModel.$.date), Form.readonly(OrderNoteEditModel.$.orderNumber));
		form.line(OrderNoteEditModel.$.noteOrder);
		form.group("person");
		form.line(Form.readonly(OrderNoteEditModel.$.personName), Form.readonly(OrderNoteEditModel.$.personNumber));
		form.line(OrderNoteEditModel.$.notePerson);
		return form;
	}

	@Override
	protected OrderBase<?, ?> save(OrderNoteEditModel editModel) {
		// The order is written only when its note differs, so saving without changes sends no
		// update.
		if (!StringUtils.equals(editModel.noteOrder, order.note)) {
			order.note = editModel.noteOrder;
			Backend.update(order);
		}
		// The person's note is compared with the loaded person and written only when a person
		// exists and the note changed.
		if (editModel.hasPerson() && !StringUtils.equals(editModel.notePerson, editModel.getPerson().note)) {
			editModel.person.note = editModel.notePerson;
			Backend.update(editModel.person);
		}
		return order;
	}

	public static class OrderNoteEditModel {

		public static final OrderNoteEditModel $ = Keys.of(OrderNoteEditModel.class);

		public LocalDate date;

		@Size(2000)
		public String orderNumber;

		@Size(2000)
		public String personNumber;

		@Size(2000)
		public String personName;

		@Size(1023)
		public String noteOrder;

		private Person person;

		@Visible("hasPerson")
		@Size(1023)
		public String notePerson;

		public boolean hasPerson() {
			return person != null;
		}

		public void setPerson(PersonView personView) {
			// Resolves the view into its Person through ViewUtils.viewed and delegates to the
			// overload below.
			setPerson(ViewUtils.viewed(personView));
		}

		public void setPerson(Person person) {
			this.person = person;
			// A null person clears the three copied fields so no values from an earlier person
			// remain.
			if (person != null) {
				notePerson = person.note;
				personName = person.getName();
				personNumber = person.number;
			} else {
				notePerson = null;
				personName = null;
				personNumber = null;
			}
		}

		public Person getPerson() {
			return person;
		}
		
	}

}
