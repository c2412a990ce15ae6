/*
 * Edits the order print layout, which is stored under the same id as the Settings record.
 * createObject loads that record or starts a new one. createForm lays out font, margin, recipient,
 * logo and footer groups in two columns. save inserts a new record under the settings id or saves
 * an existing one.
 */
package lish.frontend.admin;

import java.util.List;

import lish.frontend.util.LisheaneFrontend;
import lish.model.admin.OrderPrintFormat;
import lish.model.admin.OrderPrintFormat.FooterType;
import lish.model.admin.OrderPrintFormat.LogoAddressLayout;
import lish.model.admin.Settings;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.EnumFormElement;
import org.minimalj.frontend.form.element.ImageFormElement;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.model.EnumUtils;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class OrderPrintFormatEditor extends Editor.SimpleEditor<OrderPrintFormat> {

	@Override
	protected OrderPrintFormat createObject() {
		// The format is read by the settings id, so there is at most one format per Settings
		// record. When none exists, a new object with a null id is edited instead.
		OrderPrintFormat orderPrintFormat = Backend.read(OrderPrintFormat.class, Settings.get().id);
		if (orderPrintFormat == null) {
			return new OrderPrintFormat();
		} else {
			// The editor works on the object CloneHelper.clone returns, not on the instance
			// Backend.read returned.
			return CloneHelper.clone(orderPrintFormat);
		}
	}

	@Override
	protected Form<OrderPrintFormat> createForm() {
		Form<OrderPrintFormat> form = new Form<>(2);

		form.group("font");
		// With two columns, each line pairs two related values side by side.
		form.line(OrderPrintFormat.$.fontSize, OrderPrintFormat.$.fontSizeHeaders);
		form.line(OrderPrintFormat.$.fontSizeRecipient, OrderPrintFormat.$.fontSizeSender);

		form.group("margin");
		form.line(OrderPrintFormat.$.marginTop, OrderPrintFormat.$.marginBottom);
		form.line(OrderPrintFormat.$.marginLeft, OrderPrintFormat.$.marginRight);

		form.group("recipient");
		form.line(new RadioButtonsFormElement(OrderPrintFormat.$.recipientRight, "OrderPrintFormat.recipientRight"), OrderPrintFormat.$.senderOverRecipient);

		form.group("logo");
		form.line(new ImageFormElement(OrderPrintFormat.$.logo, true));
		form.line(OrderPrintFormat.$.logoHeight, new ComboBoxFormElement(OrderPrintFormat.$.logoAddressLayout, EnumUtils.valueList(LogoAddressLayout.class), ComboBoxFormElement.NO_NULL_STRING));

		form.group("footer");
		// Only the lines and centered footer types are offered in the selector.
		form.line(new EnumFormElement<>(OrderPrintFormat.$.footerType, List.of(FooterType.lines, FooterType.centered), false), OrderPrintFormat.$.footerMargin);
		StringFormElement footerTextFormElement = new StringFormElement(OrderPrintFormat.$.footerLine1, 4);
		LisheaneFrontend.setCssClass(footerTextFormElement.getComponent(), "footerTextformElement");
		form.line(footerTextFormElement);
		// Captions are switched off so that the hint line below appears as plain text without a
		// label.
		form.setIgnoreCaption(true);
		form.line(Resources.getString("OrderPrintFormat.text.hint"));

		return form;
	}
	
	@Override
	protected OrderPrintFormat save(OrderPrintFormat orderPrintFormat) {
		// A null id marks the object created in createObject. It gets the settings id before
		// insert, so the next createObject finds it by that id. Records that already have an id go
		// through Backend.save instead.
		if(orderPrintFormat.id == null) {
			orderPrintFormat.id = Settings.get().id;
			Backend.insert(orderPrintFormat);
			return orderPrintFormat;
		} else {
			return Backend.save(orderPrintFormat);
		} 
	}

}
