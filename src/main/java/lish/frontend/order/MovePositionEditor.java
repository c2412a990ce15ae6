/*
 * Dialog that moves one order position before or after another. createObject builds an edit model
 * whose selection lists the allowed targets, with the source preselected. save passes source,
 * chosen target and the after flag to Position.movePosition, which rearranges order.positions in
 * place, and finished runs the change listener so the caller can refresh.
 */
package lish.frontend.order;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import lish.model.order.Order;
import lish.model.order.Position;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;

public class MovePositionEditor<ORDER extends Order<ORDER, P>, P extends Position<P, ORDER>> extends Editor<MovePositionEditor.MovePositionEditModel<P>, List<P>> {

	private final Runnable positionsChangeListener;
	private final ORDER order;
	private final P sourcePosition;

	public MovePositionEditor(Runnable positionsChangeListener, ORDER order, P sourcePosition) {
		this.positionsChangeListener = Objects.requireNonNull(positionsChangeListener);
		this.order = Objects.requireNonNull(order);
		this.sourcePosition = Objects.requireNonNull(sourcePosition);
	}

	@Override
	protected MovePositionEditModel<P> createObject() {
		MovePositionEditModel<P> editModel = new MovePositionEditModel<>(order.getPositionsWithoutTotal(), sourcePosition);
		return editModel;
	}

	@Override
	protected Form<MovePositionEditModel<P>> createForm() {
		Form<MovePositionEditModel<P>> form = new Form<MovePositionEditModel<P>>();
		form.line(new TextFormElement(MovePositionEditModel.$.getSourcePosition()));
		form.line(new RadioButtonsFormElement<Boolean>(MovePositionEditModel.$.after, "MovePositionEditModel.after"));
		form.line(MovePositionEditModel.$.positionSelection);
		return form;
	}

	@Override
	protected List<P> save(MovePositionEditModel<P> editModel) {
		// The selection's selectedValue is the target, and after decides on which side of it the
		// source lands.
		Position.movePosition(order.positions, sourcePosition, editModel.positionSelection.selectedValue, editModel.after);
		return order.positions;
	}

	@Override
	protected void finished(List<P> list) {
		positionsChangeListener.run();
	}

	public static class MovePositionEditModel<T extends Position<?, ?>> {
		public static final MovePositionEditModel<?> $ = Keys.of(MovePositionEditModel.class);

		private final T sourcePosition;

		public MovePositionEditModel() {
			this.sourcePosition = null;
		}

		public MovePositionEditModel(List<T> positions, T sourcePosition) {
			this.sourcePosition = sourcePosition;
			// Total modifications and article parts are never offered as targets; when the source
			// is a group, only top-level positions remain.
			Stream<T> positionStream = positions.stream().filter(p -> !p.type.isTotalModification() && p.type != Position.PositionType.articlePart);
			if (sourcePosition.type == Position.PositionType.group) {
				positionStream = positionStream.filter(p -> p.topLevel());
			}
			
			// The initial selection is the source position itself.
			this.positionSelection = new Selection<>(sourcePosition, positionStream.toList());
		}

		public Object getSourcePosition() {
			// On the key object this returns a key for the read-only sourcePosition property so
			// the form can bind to it; on a real model it returns the position.
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "sourcePosition");
			} else {
				return sourcePosition;
			}
		}


		@NotEmpty
		public Boolean after = true;
		
		@NotEmpty
		@Enabled("moreThanOnePosition")
		public Selection<T> positionSelection;
		
		/**
		 * Enables the target selection only when the list holds more than one entry.
		 */
		public boolean moreThanOnePosition() {
			return positionSelection.values.size() > 1;
		}
	}
}
