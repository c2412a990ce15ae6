/*
 * Dialog that moves one order position into a group, either an existing group chosen from a
 * selection or a newly created one. createObject offers the order's group positions (total
 * excluded) in an edit model. The form shows the source, the group choice and an at-end flag. save
 * rearranges order.positions in place and returns that same list, and finished runs the change
 * listener so the caller can refresh.
 */
package lish.frontend.order;

import java.util.List;
import java.util.Objects;

import lish.model.order.Order;
import lish.model.order.Position;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.SelectionFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class GroupPositionEditor<ORDER extends Order<ORDER, P>, P extends Position<P, ORDER>> extends Editor<GroupPositionEditor.GroupPositionEditModel<P>, List<P>> {

	private final Runnable positionsChangeListener;
	private final ORDER order;
	private final P sourcePosition;

	public GroupPositionEditor(Runnable positionsChangeListener, ORDER order, P sourcePosition) {
		// All three are required, so a null fails at construction instead of later in save.
		this.positionsChangeListener = Objects.requireNonNull(positionsChangeListener);
		this.order = Objects.requireNonNull(order);
		this.sourcePosition = Objects.requireNonNull(sourcePosition);
	}

	@Override
	protected GroupPositionEditModel<P> createObject() {
		GroupPositionEditModel<P> editModel = new GroupPositionEditModel<>(order.getPositionsWithoutTotal(), sourcePosition);
		return editModel;
	}

	@Override
	protected Form<GroupPositionEditModel<P>> createForm() {
		Form<GroupPositionEditModel<P>> form = new Form<GroupPositionEditModel<P>>();
		form.line(new TextFormElement(GroupPositionEditModel.$.getSourcePosition()));
		// The extra string labels the empty choice, which leaves selectedValue null and makes save
		// create a new group.
		SelectionFormElement<?> groupSelection = new SelectionFormElement<>(GroupPositionEditModel.$.groupSelection, Resources.getString("GroupPositionEditor.newGroup"));
		form.line(groupSelection);
		form.line(new RadioButtonsFormElement<Boolean>(GroupPositionEditModel.$.atEnd, "atEnd"));
		return form;
	}

	@Override
	protected List<P> save(GroupPositionEditModel<P> editModel) {
		P group = editModel.groupSelection.selectedValue;
		P positionAbove;
		// The new group has the source's concrete class, the group type and the source's order,
		// and is inserted relative to the source; it then serves as the anchor for reinsertion.
		if (group == null) {
			group = (P) CloneHelper.newInstance(sourcePosition.getClass());
			group.type = Position.PositionType.group;
			group.setOrder(sourcePosition.getOrder());
			Position.insertPosition(order.positions, group, sourcePosition, false);
			positionAbove = group;
		} else if (editModel.atEnd) {
			// At end, the code walks forward from the group until order.lastInGroup reports the
			// last member, and that member becomes the anchor.
			int index = order.positions.indexOf(group);
			while (!order.lastInGroup(order.positions.get(index))) {
				index++;
			}
			positionAbove = order.positions.get(index);
		} else {
			positionAbove = group;
		}
		
		// The anchor is held as an object reference, so removing the source first does not
		// invalidate it, and the source is not left twice in the list.
		Position.deletePosition(order.positions, sourcePosition);
		Position.insertPositionInGroup(order.positions, sourcePosition, positionAbove, editModel.atEnd);
		return order.positions;
	}

	@Override
	protected void finished(List<P> list) {
		positionsChangeListener.run();
	}

	public static class GroupPositionEditModel<T extends Position<?, ?>> {
		/**
		 * Key object through which form elements refer to the model's fields and getters.
		 */
		public static final GroupPositionEditModel<?> $ = Keys.of(GroupPositionEditModel.class);

		private final T sourcePosition;

		public GroupPositionEditModel() {
			this.sourcePosition = null;
		}

		public GroupPositionEditModel(List<T> positions, T sourcePosition) {
			this.sourcePosition = sourcePosition;
			this.groupSelection = new Selection<>(null, positions.stream().filter(p -> p.type == Position.PositionType.group).toList());
		}

		public Object getSourcePosition() {
			// On the key object this returns a key for the read-only sourcePosition property so
			// TextFormElement can bind to it; on a real model it returns the position.
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "sourcePosition");
			} else {
				return sourcePosition;
			}
		}

		public boolean existingGroup() {
			return groupSelection.selectedValue != null;
		}
		@NotEmpty
		@Enabled("existingGroup")
		public Boolean atEnd = true;
		public Selection<T> groupSelection;
	}
}
