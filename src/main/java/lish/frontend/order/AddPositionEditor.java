/*
 * Dialog that inserts a new position before or after an existing one in an order. The edit model
 * offers the position type, the before/after choice and the anchor position. save creates an
 * instance of the source position's class and sets its type and order. Article types also get the
 * order's default VAT percent. Position.insertPosition then places the new position in
 * order.positions. When finished, the editor runs the caller's listener so the caller can refresh
 * its view of the positions.
 */
package lish.frontend.order;

import java.util.List;
import java.util.Objects;

import lish.model.order.Order;
import lish.model.order.Position;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.util.CloneHelper;

public class AddPositionEditor<ORDER extends Order<ORDER, P>, P extends Position<P, ORDER>> extends Editor<AddPositionEditor.AddPositionEditModel<P>, List<P>> {

	private final Runnable positionsChangeListener;
	private final ORDER order;
	private final P sourcePosition;
	
	public AddPositionEditor(Runnable positionsChangeListener, ORDER order, P sourcePosition) {
		// All three arguments are required; a null one throws a NullPointerException here.
		this.positionsChangeListener = Objects.requireNonNull(positionsChangeListener);
		this.order = (ORDER) Objects.requireNonNull(order);
		this.sourcePosition = (P) Objects.requireNonNull(sourcePosition);
	}
	
	@Override
	protected AddPositionEditModel<P> createObject() {
		// The anchor choices exclude the total position.
		AddPositionEditModel<P> editModel=new AddPositionEditModel<P>(order.getPositionsWithoutTotal(), sourcePosition);
		return editModel;
	}

	@Override
	protected Form<AddPositionEditModel<P>> createForm() {
		Form<AddPositionEditModel<P>> form = new Form<>();
		form.line(AddPositionEditModel.$.positionTypeSelection);
		form.line(new RadioButtonsFormElement(AddPositionEditModel.$.afterPosition, "afterPosition"));
		form.line(AddPositionEditModel.$.positionSelection);
		return form;
	}

	@Override
	protected List<P> save(AddPositionEditModel<P> addPosition) {
		// Instantiates the runtime class of sourcePosition, so the new position has the same
		// concrete type.
		P newPosition = (P) CloneHelper.newInstance(sourcePosition.getClass());
		newPosition.type = addPosition.positionTypeSelection.selectedValue;
		newPosition.setOrder(order);
		// Only article and articleReturned get a VAT percent; group and text positions keep theirs
		// unset.
		if (newPosition.type == Position.PositionType.article || newPosition.type == Position.PositionType.articleReturned) {
			newPosition.vatPercent = order.getDefaultVatPercent();
		}

		// Changes order.positions in place; the returned list is that same list.
		Position.insertPosition(order.positions, newPosition, sourcePosition, addPosition.afterPosition);

		return order.positions;
	}

	@Override
	protected void finished(List<P> positions) {
		positionsChangeListener.run();
	}

	public static class AddPositionEditModel<T extends Position<?, ?>> {

		/**
		 * Property key holder used by the form lines above.
		 */
		public static final AddPositionEditModel<?> $ = Keys.of(AddPositionEditModel.class);

		@NotEmpty
		public Selection<Position.PositionType> positionTypeSelection;

		/**
		 * The anchor choice is enabled only when moreThanOnePosition() returns true.
		 */
		@NotEmpty
		@Enabled("moreThanOnePosition")
		public Selection<T> positionSelection;

		public AddPositionEditModel() {
		}

		public AddPositionEditModel(List<T> positions, T sourcePosition) {
			List<Position.PositionType> positionTypes;
			// A group source position offers no group type, so a group cannot be added next to
			// another group. articleReturned is never offered here.
			if (!sourcePosition.group()) {
				positionTypes = List.of(Position.PositionType.article, Position.PositionType.group, Position.PositionType.text);
			} else {
				positionTypes = List.of(Position.PositionType.article, Position.PositionType.text);
			}
			// article is preselected; the source position is the preselected anchor.
			positionTypeSelection = new Selection<>(Position.PositionType.article, positionTypes);
			positionSelection = new Selection<>(sourcePosition, positions);
		}

		@NotEmpty
		public Boolean afterPosition = true;

		public boolean moreThanOnePosition() {
			// With a single position, the anchor choice is disabled because there is nothing else
			// to pick.
			return positionSelection.values.size() > 1;
		}

	}
}
