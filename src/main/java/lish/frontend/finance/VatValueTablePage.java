/*
 * Edits VAT rates (VatValue), each tied to a Vat and given a validity range and a percent, and
 * loads them ordered by vat and then by from date. For a new rate the form chains the values: the
 * chosen country rebuilds the vatSelection choices, and the selected entry becomes vat. Existing
 * rates show country and vat read-only, so only the range and percent can change. Validation adds
 * two checks to the inherited ones: an end before the start, and a negative percent.
 */
package lish.frontend.finance;

import java.util.ArrayList;
import java.util.List;

import lish.model.finance.Vat;
import lish.model.finance.VatValue;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.model.Selection;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;

public class VatValueTablePage extends SimpleTableEditorPage<VatValue> {

    @Override
    protected void validate(VatValue vatValue, boolean newObject, List<ValidationMessage> validationMessages) {
        super.validate(vatValue, newObject, validationMessages);
        // A to date one day before from is rejected, while equal dates pass. If either date is
        // null, the check is skipped.
        if (vatValue.from != null && vatValue.to != null && vatValue.to.isBefore(vatValue.from)) {
            validationMessages.add(Validation.createInvalidValidationMessage(VatValue.$.to));
        }
        // Zero passes; only a percent whose signum is -1 is marked invalid.
        if (vatValue.percent != null && vatValue.percent.signum() < 0) {
            validationMessages.add(Validation.createInvalidValidationMessage(VatValue.$.percent));
        }
    }

    @Override
    protected Object[] getColumns() {
        return new Object[]{VatValue.$.vat.country, VatValue.$.vat, VatValue.$.from, VatValue.$.to, VatValue.$.percent};
    }

    @Override
    protected List<VatValue> load() {
        return Backend.find(VatValue.class, By.all().order(VatValue.$.vat).order(VatValue.$.from));
    }

    @Override
    protected VatValue createObject() {
        VatValue vatValue = new VatValue();
        // Starts with an empty, unselected choice, so vatSelection is non-null before any country
        // is picked.
        vatValue.vatSelection = new Selection<>(null, List.of());
        return vatValue;
    }

    @Override
    protected Form<VatValue> createForm(boolean editable, boolean newObject) {
        Form<VatValue> form = new Form<>(editable, 2, 100);
        if (newObject) {
            List<String> countries = new ArrayList<>();
            // Collects each country once, in order of its first appearance by Vat id, for the
            // country combo box.
            for (Vat vat : Backend.find(Vat.class, By.all().order(Vat.$.id))) {
                if (!countries.contains(vat.country)) {
                    countries.add(vat.country);
                }
            }
        	ComboBoxFormElement<String> countryFormElement = new ComboBoxFormElement<>(VatValue.$.country, countries);
        	form.line(countryFormElement, VatValue.$.vatSelection);
        	// Each country change replaces vatSelection with the Vat codes of that country and
        	// selects none of them.
        	form.addDependency(VatValue.$.country, (country, vatValue) -> {
        		return new Selection<Vat>(null, Codes.get(Vat.class).stream().filter(v -> StringUtils.equals(country, v.country)).toList());
        	}, VatValue.$.vatSelection);
        	// vat follows the picked entry and stays null until one is selected.
        	form.addDependency(VatValue.$.vatSelection, (vatSelection, vatValue) -> {
        		return vatSelection.selectedValue;
        	}, VatValue.$.vat);
        } else {
        	form.line(Form.readonly(VatValue.$.vat.country), Form.readonly(VatValue.$.vat));
        }
        form.line(VatValue.$.from, VatValue.$.to);
        form.line(VatValue.$.percent);
        return form;
    }

}
