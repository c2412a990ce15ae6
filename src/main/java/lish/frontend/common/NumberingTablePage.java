/*
 * Lets admins edit existing numbering definitions: the prefix, the next number and the
 * custom-numbers flag, with the type read-only. No value key is passed, so the page replaces every
 * base step that reads it: value columns, form, uniqueness check and sorted load. New rows are
 * never created, since only the edit action is offered and createObject throws.
 */
package lish.frontend.common;

import java.util.Arrays;
import java.util.List;

import lish.model.common.Numbering;

import org.apache.commons.lang3.StringUtils;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.security.Subject;
import org.minimalj.util.resources.Resources;

public class NumberingTablePage extends CodeTablePage<Numbering> {

	public NumberingTablePage() {
		// A null value key is passed; the overrides below keep the base methods that read it from
		// running.
		super(Numbering.$, null);
	}

	@Override
	protected Numbering createObject() {
		// Not reached from this table, since no new-object action is offered.
		throw new IllegalStateException();
	}

	@Override
	protected void addColumns(List<Object> columnList) {
		columnList.add(Numbering.$.type);
		columnList.add(Numbering.$.prefix);
		columnList.add(Numbering.$.nextNumber);
		// Shows resource text only when the flag is true; false or null renders an empty cell.
		Column<Numbering, Boolean> customNumbersColumn = new Column<Numbering, Boolean>(Numbering.$.customNumbers) {
			@Override
			public CharSequence render(Numbering numbering, Boolean value) {
				if (Boolean.TRUE.equals(value))
					return Resources.getString("Numbering.customNumbers.true");
				else
					return null;
			}
		};
		columnList.add(customNumbersColumn);
	}

	@Override
	public List<Action> getTableActions() {
		if (Subject.currentHasRole("admin")) {
			return Arrays.asList(new TableEditor());
		} else {
			return List.of(); // empty unmodifiable List
		}
	}

	@Override
	protected Form<Numbering> createForm(boolean editable, boolean newObject) {
		Form<Numbering> form = new Form<>(editable, 2);
		form.line(Form.readonly(Numbering.$.type));
		form.line(new NumberingPrefixFormElement(Numbering.$.prefix), Numbering.$.nextNumber);
		form.line(Numbering.$.customNumbers);
		return form;
	}

	private static class NumberingPrefixFormElement extends AbstractFormElement<String> {

		private final Frontend.Input<String> input;

		public NumberingPrefixFormElement(String key) {
			super(key);
			// The text field's length comes from the property's size annotation, and input is
			// restricted to the given characters: uppercase letters, digits and the hyphen.
			input = Frontend.getInstance().createTextField(AnnotationUtil.getSize(Keys.getProperty(key)),
					"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-", null, listener());
		}

		@Override
		public void setValue(String value) {
			input.setValue(value);
		}

		@Override
		public String getValue() {
			return input.getValue();
		}

		@Override
		public Frontend.IComponent getComponent() {
			return input;
		}
	}

	@Override
	protected void validate(Numbering object, boolean newObject, List<ValidationMessage> validationMessages) {
		// An empty prefix is not checked, so several numberings may have none. A non-empty prefix
		// must be unique, with the row's own id excluded when editing. super.validate is not
		// called because it would read the null value key.
		if (!StringUtils.isEmpty(object.prefix)) {
			Criteria criteria = By.field(Numbering.$.prefix, object.prefix);
			if (!newObject)
				criteria = criteria.and(By.field(Numbering.$.id, FieldOperator.notEqual, object.id));
			if (Backend.count(Numbering.class, criteria) > 0)
				validationMessages.add(Validation.createInvalidValidationMessage(Numbering.$.prefix));
		}
	}

	@Override
	protected void addValueDescriptionColumns(List<Object> columnList) {
	}

	@Override
	protected List<Numbering> load() {
		// Returns visible rows in backend order without sorting, because the base load would sort
		// by the null value key.
		return Backend.find(Numbering.class, Numbering.$.visible());
	}
}
