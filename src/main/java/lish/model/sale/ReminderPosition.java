/*
 * One line of a reminder, naming the reminded invoice and the dunning level applied to it. It
 * carries no article, so articleNotEmpty is false and getArticle returns null.
 */
package lish.model.sale;

import java.util.List;

import lish.model.finance.DunningLevel;
import lish.model.order.Position;
import lish.model.order.PositionBase;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

public class ReminderPosition extends PositionBase<ReminderPosition, Reminder> implements Validation, Rendering {

	public static final ReminderPosition $ = Keys.of(ReminderPosition.class);

	@NotEmpty
	public Reminder reminder;
	
	@NotEmpty
	public Invoice invoice;

	@NotEmpty
	public DunningLevel dunningLevel;

	@Override
	public ReminderPosition getKeys() {
		return $;
	}

	/**
	 * The key object returns a method key for position; instances return themselves.
	 */
	@Override
	public ReminderPosition getPosition() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		} else {
			return this;
		}
	}

	@Override
	public Reminder getOrder() {
		return reminder;
	}

	@Override
	public void setOrder(Reminder order) {
		this.reminder = order;
	}

	@Override
	public boolean articleNotEmpty() {
		return false;
	}

	@Override
	public Position.PositionArticle getArticle() {
		return null;
	}

	@Override
	public CharSequence render() {
		return null;
	}

	@Override
	public List<ValidationMessage> validate() {
		return null;
	}

}
