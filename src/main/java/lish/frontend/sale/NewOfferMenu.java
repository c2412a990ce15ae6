/*
 * Builds a menu for starting a new offer: a form asks for the sale type and a description, and the
 * chosen type is then passed to an offer editor.
 */
package lish.frontend.sale;

import lish.frontend.order.OrderEditor;
import lish.frontend.util.LisheaneFrontend;
import lish.model.sale.Sale.SaleType;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.util.resources.Resources;

public class NewOfferMenu extends NewSaleMenu {

	@Override
	public String getTitle() {
		return Resources.getString(NewOfferMenu.class.getSimpleName() + ".title");
	}
	
	@Override
	protected Form<NewSaleEditModel> createForm() {
		Form<NewSaleEditModel> form = new Form<>(3);
		
		// Radio buttons limit the sale type choice to delivery and service, bound to the model's
		// newSaleType.
		RadioButtonsFormElement<SaleType> comboBoxFormElement = new RadioButtonsFormElement<>(NewSaleEditModel.$.newSaleType, 
				new SaleType[] {SaleType.delivery, SaleType.service});
		form.line(comboBoxFormElement);
		
		form.group("description");
		TextFormElement descriptionTextFormElement = new TextFormElement(Keys.getProperty(NewSaleEditModel.$.getDescription()), 5);
		// The description field gets the multiline CSS class.
		LisheaneFrontend.setCssClass(descriptionTextFormElement.getComponent(), "multiline");
		form.line(descriptionTextFormElement);

		return form;
	}

	@Override
	public OrderEditor<?, ?> createEditor(NewSaleEditModel newSale) {
		// Only the chosen sale type is handed on, and the editor applies it only to a new offer.
		return new OfferEditor(newSale.newSaleType);
	}
}
