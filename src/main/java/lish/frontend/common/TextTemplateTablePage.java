/*
 * Maintains the header and footer text templates, one per order type and language, as an editable
 * code table. New templates get the configured default language, and their order type can only be
 * chosen from types whose order class carries texts. Once a template is saved, its order type and
 * language are shown read-only, so only the texts and status change. The list shows visible
 * templates, sorted by language and then by order type.
 */
package lish.frontend.common;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lish.model.admin.Settings;
import lish.model.common.TextTemplate;
import lish.model.order.OrderBase;
import lish.model.order.OrderView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.validation.ValidationMessage;

public class TextTemplateTablePage extends CodeTablePage<TextTemplate> {

    public TextTemplateTablePage() {
        super(TextTemplate.$, null);
    }
    
    @Override
    protected TextTemplate createObject() {
        // The superclass creates the object first, and the language is then overwritten with the
        // language from the global settings.
        TextTemplate textTemplate = super.createObject();
        textTemplate.language = Settings.get().language;
        return textTemplate;
    }

    @Override
    protected void addColumns(List<Object> columnList) {
        columnList.add(TextTemplate.$.orderType);
        columnList.add(TextTemplate.$.language);
    }
    
    @Override
    protected Form<TextTemplate> createForm(boolean editable, boolean newObject) {
        Form<TextTemplate> form = new Form<>(editable, 2);
        
        // Order type and language identify a template, so they are only selectable while creating
        // it. For existing rows both are rendered read-only.
        if (newObject) {
            // Types without a class, or whose class does not implement OrderWithTexts, are dropped
            // because they have no header or footer to fill.
            List<OrderView.OrderType> orderTypes = Arrays.stream(OrderView.OrderType.values()).filter(t -> t.getClazz() != null && OrderBase.OrderWithTexts.class.isAssignableFrom(t.getClazz())).toList();
            form.line(new ComboBoxFormElement<>(TextTemplate.$.orderType, orderTypes), TextTemplate.$.language);
        } else {
            form.line(Form.readonly(TextTemplate.$.orderType), Form.readonly(TextTemplate.$.language));
        }
        form.line(TextTemplate.$.header);
        form.line(TextTemplate.$.footer);
        addStatus(form, newObject);
        return form;
    }
    
    @Override
    protected void addValueDescriptionColumns(List<Object> columnList) {}

    @Override
    protected void validate(TextTemplate object, boolean newObject, List<ValidationMessage> validation) {
    }
    
    @Override
    protected List<TextTemplate> load() {
        List<TextTemplate> items = Backend.find(TextTemplate.class, TextTemplate.$.visible());
        // Sorting is by language first and then by order type, so all templates of one language
        // appear together.
        Comparator<TextTemplate> comparator1 = Comparator.comparing(t -> t.language);
        items.sort(comparator1.thenComparing(t -> t.orderType));
        return items;
    }
    
}
