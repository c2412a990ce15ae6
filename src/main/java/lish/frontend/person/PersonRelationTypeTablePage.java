/*
 * Lists and edits person relation types as a code table. To the columns CodeTablePage provides it
 * adds the from and to restrictions and a blocked marker. The edit form is a two-column layout
 * with the name, both restrictions as combo boxes and the forbidden flag, followed by the status
 * fields that CodeTablePage adds.
 */
package lish.frontend.person;

import static lish.model.person.PersonRelationType.$;

import java.util.List;

import lish.frontend.common.CodeTablePage;
import lish.model.person.PersonRelationType;
import lish.model.person.PersonRelationType.PersonRelationRestriction;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.Column;
import org.minimalj.model.EnumUtils;
import org.minimalj.util.resources.Resources;

public class PersonRelationTypeTablePage extends CodeTablePage<PersonRelationType> {

	/**
	 * Every restriction constant in one list, shared by both combo boxes.
	 */
	private static final List<PersonRelationRestriction> VALUE_LIST = EnumUtils.valueList(PersonRelationRestriction.class);

	public PersonRelationTypeTablePage() {
		super($);
	}

	@Override
	protected void addColumns(List<Object> columnList) {
		columnList.add($.restrictionFrom);
		columnList.add($.restrictionTo);
		columnList.add(new PersonRelationTypeForbiddenColumn($.forbidden));
	}

	@Override
	protected Form<PersonRelationType> createForm(boolean editable, boolean newObject) {
		Form<PersonRelationType> form = new Form<>(2);

		form.line($.name);

		// Text shown for the empty choice of each combo box, when no restriction is selected.
		String all = Resources.getString("PersonRelationRestriction.no");
		ComboBoxFormElement<PersonRelationRestriction> restrictionFrom = new ComboBoxFormElement<PersonRelationRestriction>(PersonRelationType.$.restrictionFrom, VALUE_LIST, all);
		ComboBoxFormElement<PersonRelationRestriction> restrictionTo = new ComboBoxFormElement<PersonRelationRestriction>(PersonRelationType.$.restrictionTo, VALUE_LIST, all);
		form.line(restrictionFrom, restrictionTo);
		form.line($.forbidden);

		addStatus(form, newObject);
		return form;
	}

	private static class PersonRelationTypeForbiddenColumn extends Column<PersonRelationType, Boolean> {

		public PersonRelationTypeForbiddenColumn(Object key) {
			super(key);
		}

		@Override
		public CharSequence render(PersonRelationType rowObject, Boolean value) {
			// Only TRUE prints "Gesperrt"; false and null leave the cell empty.
			return Boolean.TRUE.equals(value) ? "Gesperrt" : null;
		}
	}

}
