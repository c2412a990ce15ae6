/*
 * Edits a delivery being processed out of stock: each position's stock selection, picked quantity
 * and serial numbers are editable, and the delivery is finished by a required closing action.
 * Positions are prepared with their remaining quantity and, for serial-number articles, the serial
 * numbers available in the selected stock. updateQtyAvailable rebuilds those selections when
 * quantities or the source stock change. Validation checks the closing action against whether all
 * positions are closeable, and save dispatches to a close, part-delivery or plain save transaction
 * by that action. SerialNumbersFormElement shows one text field per serial number, with search
 * over the loaded available numbers.
 */
package lish.frontend.stock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lish.backend.order.SaveOrderTransaction;
import lish.backend.order.SerialNumbersLoader;
import lish.backend.stock.CloseDeliveryTransaction;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.frontend.order.PositionFormFactory;
import lish.frontend.sale.DeliveryEditor;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.ReplacingTextFormElement;
import lish.model.article.ArticleBase;
import lish.model.order.PositionBase;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.StockQtySelection;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.Indication;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.resources.Resources;

public class ProcessDeliveryEditor extends DeliveryEditor {

	@Override
	protected List<Action> createAdditionalActions() {
		// The sale-position editor is the only additional action this editor offers.
		return List.of(new SalePositionEditor());
	}
	
	@Override
	protected Delivery createObject() {
		Delivery delivery = super.createObject();
		// New processed deliveries start with no invoice to create; the flag shown in the closing
		// group can turn it on.
		delivery.createInvoice = false;
		return delivery;
	}
	
	@Override
	protected void preparePositions(List<DeliveryPosition> deliveryPositions) {
		super.preparePositions(deliveryPositions);
		for (var deliveryPosition : deliveryPositions) {
			// Each position starts with its whole quantity as remaining quantity. Serial numbers
			// are loaded only for articles with serial-number handling, from the stock chosen in
			// the position's stock selection.
			deliveryPosition.remainingQty = deliveryPosition.qty;
			if (deliveryPosition.getSerialNumberHandling() != ArticleBase.SerialNumberHandling.none) {
				deliveryPosition.availableSerialNumbers = Backend.execute(new SerialNumbersLoader(
						deliveryPosition.salePosition.article.id,
						deliveryPosition.stockQtySelection.getStock()));
			}
		}
	}
	
	@Override
	protected Form<Delivery> createForm() {
		Form<Delivery> form = super.createForm();
		createFormClosing(form);
		return form;
	}
	
	@Override
	protected boolean showOrderTexts() {
		return false;
	}
	
	@Override
	public int getWidth() {
		return 1100;
	}
	
	protected void createFormClosing(Form<Delivery> form) {
		form.group("closing");
		// The empty caption puts the invoice flag and the closing-action combo box together on one
		// line of the closing group.
		form.line("", Delivery.$.createInvoice, createClosingActionFormElement());
	}
	
	@Override
	protected FormElement<?> createDeliveryAddressFormElement() {
		// The address is only displayed here and cannot be changed while processing.
		return new AddressReadOnlyFormElement(Delivery.$.address);
	}
			
	@Override
	protected void updateQtyAvailable(Delivery delivery) {
		super.updateQtyAvailable(delivery);
		for (DeliveryPosition deliveryPosition : delivery.positions) {
			// Each position's stock selection is rebuilt from the delivery's source stock and its
			// picked quantity. Serial numbers are then reloaded from that stock, so the search in
			// SerialNumbersFormElement matches the new selection.
			deliveryPosition.stockQtySelection = StockQtySelection.of(deliveryPosition.getArticle(), delivery.fromStock, deliveryPosition.selectedQty);
			if (deliveryPosition.getSerialNumberHandling() != ArticleBase.SerialNumberHandling.none) {
				deliveryPosition.availableSerialNumbers = Backend.execute(new SerialNumbersLoader(
						deliveryPosition.salePosition.article.id,
						deliveryPosition.stockQtySelection.getStock()));
			}
		}
	}
	
	protected Object createClosingActionFormElement() {
		// Every closing action except stayOpen is offered, so the user must pick a way to close;
		// validate also rejects a missing choice.
		List<Delivery.ClosingAction> closingActions = new ArrayList<>(Arrays.asList(Delivery.ClosingAction.values()));
		closingActions.remove(Delivery.ClosingAction.stayOpen);
		return new ComboBoxFormElement(Delivery.$.closingAction, closingActions);
	}
	
	@Override
	protected boolean positionsEditable() {
		return true;
	}
		
	@Override
	protected void populatePositionLineWithStockAndCharge(FormElementList list, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		// Positions with parts get empty text in the same 3-column slot, so the row keeps its
		// column layout.
		if (!hasParts) {
			list.add(new PositionFormFactory.StockQtySelectionFormElement(DeliveryPosition.$.stockQtySelection), 3);
		} else {
			list.add(new ReplacingTextFormElement(DeliveryPosition.$.stockQtySelection, ""), 3);
		}
	}
	
	@Override
	protected void populatePositionLineWithQty(FormElementList list, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		Object qtyFormElement = "";
		// Only the first line of a position shows the quantity element; later lines get an empty
		// string in its one-column slot.
		if (first) {
			qtyFormElement = createQtyFormElement(hasParts);
		}
		list.add(qtyFormElement, 1);
	}

	@Override
	protected void populatePositionLineWithSelectedQty(FormElementList list, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		if (!hasParts) {
			// The anonymous subclass takes its caption from getSelectedQtyFormElementCaption
			// rather than from the property.
			BigDecimalFormElement selectedQtyFormElement = new BigDecimalFormElement(DeliveryPosition.$.selectedQty, true) {
				@Override
				public String getCaption() {
					return getSelectedQtyFormElementCaption();
				}
			};
			LisheaneFrontend.setCssClass(selectedQtyFormElement.getComponent(), null); // remove special css
			list.add(selectedQtyFormElement, 1);
		} else {
			list.add(new ReplacingTextFormElement(DeliveryPosition.$.selectedQty, ""));
		}
	}

	@Override
	protected void addSerialNumberFormElement(Form<DeliveryPosition> form, DeliveryPosition position) {
		if (position.getSerialNumberHandling() != ArticleBase.SerialNumberHandling.none) {
			// Serial-number fields appear only when a non-zero quantity is picked.
			// updateSerialNumberList fills serialNumbers from the current quantity. The dependency
			// recomputes the list whenever selectedQty changes, and
			// SerialNumbersFormElement.setValue turns each entry into one field.
			if (position.selectedQty != null && position.selectedQty.signum() != 0) {
				form.setIgnoreCaption(false);
				SerialNumbersFormElement serialNumbersFormElement = new SerialNumbersFormElement(position, DeliveryPosition.$.serialNumbers);
				// The element is passed twice so it spans two columns, followed by empty cells.
				form.line("", serialNumbersFormElement, serialNumbersFormElement, "", "", "");
				position.serialNumbers = position.updateSerialNumberList(position.selectedQty);
				form.addDependency(DeliveryPosition.$.selectedQty, (value, pos) -> {
					return pos.updateSerialNumberList((BigDecimal) value);
				}, DeliveryPosition.$.serialNumbers);
			}
		}
	}
	
	@Override
	protected void validate(Delivery delivery, List<ValidationMessage> validationMessages) {
		super.validate(delivery, validationMessages);

		if (delivery.closingAction != null) {
			// close needs every position to be closeable, and closeAsPart needs at least one that
			// is not. With three positions where one is not closeable, close is reported invalid
			// while closeAsPart passes.
			boolean allCloseable = delivery.positions.stream().allMatch(p -> p.closeable());
			if (delivery.closingAction == Delivery.ClosingAction.close && !allCloseable || delivery.closingAction == Delivery.ClosingAction.closeAsPart && allCloseable) {
				validationMessages.add(Validation.createInvalidValidationMessage(Delivery.$.closingAction));
			}
		} else {
			// A missing closing action is reported as an empty field.
			validationMessages.add(Validation.createEmptyValidationMessage(Delivery.$.closingAction));
		}
	}

	@Override
	protected Delivery save(Delivery delivery) {
		// postProcess runs before any branch, and its result is what gets saved. close treats a
		// null createInvoice as false; any action other than close or closeAsPart is saved as a
		// plain order.
		delivery = delivery.postProcess();
		if (delivery.closingAction == Delivery.ClosingAction.close) {
			return Backend.execute(new CloseDeliveryTransaction(delivery, Boolean.TRUE.equals(delivery.createInvoice)));
		} else if (delivery.closingAction == Delivery.ClosingAction.closeAsPart) {
			return Backend.execute(new PartDeliveryEditor.CreatePartDeliveryTransaction(delivery, true, delivery.createInvoice.booleanValue()));
		} else {
			return Backend.execute(new SaveOrderTransaction<>(delivery));
		}
	}
	
	/**
	 * Edits a list of serial numbers as a vertical stack of text fields inside a switch component,
	 * one field per list entry.
	 */
	public static class SerialNumbersFormElement extends AbstractFormElement<List<String>> implements Indication {
		 
		private final Frontend.SwitchComponent component;
		
		private List<String> values = List.of();
		private List<Frontend.Input<String>> fields = new ArrayList<>();
		private final Frontend.Search<String> search;

		public SerialNumbersFormElement(PositionBase<?, ?> position, List<String> key) {
			super(key);
		 
		 	this.component = Frontend.getInstance().createSwitchComponent();
			if (position instanceof DeliveryPosition deliveryPosition) {
				// Suggestions are the loaded available serial numbers that contain the typed text,
				// skipping null entries; other position types get no search.
				search = query -> {
					return deliveryPosition.availableSerialNumbers.stream().filter(s -> s != null && s.contains(query)).toList();
				};
			} else {
				search = null;
			}
		}

		@Override
		public String getCaption() {
			return Resources.getString("serialNumbers");
		}
		
		@Override
		public void setValue(List<String> values) {
			if (values == null) {
				values = List.of();
			}

			// The field stack is rebuilt only when the count changes. Surplus fields are dropped
			// by keeping the first n, and missing ones are appended. Going from 3 values to 5 adds
			// two fields, and then all five receive their values in order.
			if (values.size() != fields.size()) {
				if (values.size() < fields.size()) {
					fields = fields.subList(0, values.size());
				} else {
					while (values.size() > fields.size()) {
						fields.add(Frontend.getInstance().createTextField(255, null, search, listener()));
					}
				}
				component.show(Frontend.getInstance().createVerticalGroup(fields.toArray(new Frontend.IComponent[0])));
			}
			
			this.values = values;
			for (int i = 0; i< values.size(); i++) {
				fields.get(i).setValue(values.get(i));
			}
		}
		
		@Override
		public List<String> getValue() {
			// The value is read back from the fields, so text typed into them is returned rather
			// than the list last passed to setValue.
			values = new ArrayList<>();
			for (int i = 0; i < fields.size(); i++) {
				values.add(fields.get(i).getValue());
			}
			return values;
		}
		
		@Override
		public Frontend.IComponent getComponent() {
			return component;
		}
  
		public void setValidationMessages(List<ValidationMessage> validationMessages, Frontend.FormContent formContent) {
			// Messages are first cleared from all fields. Then each message whose property carries
			// an index is put on the field at that index; other messages are not shown here.
			fields.forEach(f -> formContent.setValidationMessages(f, List.of()));
			for (ValidationMessage validationMessage : validationMessages) {
				Property property = validationMessage.getProperty();
				if (property instanceof Validator.IndexProperty indexProperty) {
					int index = indexProperty.getIndex();
					formContent.setValidationMessages(fields.get(index), List.of(validationMessage.getFormattedText()));
				}
			}
		}

	}

}
