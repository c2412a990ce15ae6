/*
 * Holds the numbering setup for one type of document or record: an optional prefix, the next
 * number to assign and whether users may choose numbers freely. NumberType.valueOf maps an entity
 * class to its type, get finds the Numbering for a type among the codes of this class, and custom
 * reads its customNumbers flag. validate checks the prefix format, and the customNumbers field is
 * only visible for persons.
 */
package lish.model.common;

import java.util.List;
import java.util.regex.Pattern;

import lish.model.article.Article;
import lish.model.hr.Employee;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.model.stock.Relocation;

import org.apache.commons.lang3.StringUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.Codes;

public class Numbering extends DboBase implements org.minimalj.model.Code, Validation {
	public static final Numbering $ = Keys.of(Numbering.class);

	public static enum NumberType {
		article, offer, sale, delivery, purchase, invoice, reminder, person, relocation, intake, bill, employee;

		/**
		 * Overloads the enum's own valueOf(String) with a class lookup; only exact classes match,
		 * so a subclass or any other class throws IllegalArgumentException.
		 */
		public static NumberType valueOf(Class<?> clazz) {
			if (clazz == Article.class)
				return NumberType.article;
			if (clazz == Offer.class)
				return NumberType.offer;
			if (clazz == Sale.class)
				return NumberType.sale;
			if (clazz == Delivery.class)
				return NumberType.delivery;
			if (clazz == Purchase.class)
				return NumberType.purchase;
			if (clazz == Invoice.class)
				return NumberType.invoice;
			if (clazz == Reminder.class)
				return NumberType.reminder;
			if (clazz == Person.class)
				return NumberType.person;
			if (clazz == Relocation.class)
				return NumberType.relocation;
			if (clazz == Intake.class)
				return NumberType.intake;
			if (clazz == Employee.class)
				return NumberType.employee;
			if (clazz == Bill.class)
				return NumberType.bill;
			
			throw new IllegalArgumentException(clazz.getName());
		}
	}

	public static final String REGEX = "^([A-Z]{1,3}-)?$";
	private static final Pattern PATTERN = Pattern.compile(REGEX);

	public Integer id;

	@NotEmpty
	public NumberType type;

	@Size(4)
	public String prefix;

	@NotEmpty
	public Integer nextNumber = 1001;

	@NotEmpty
	@Comment("Kann der Benutzer die Nummer frei wählen?")
	@Visible("isCustomerNumbersVisible")
	public Boolean customNumbers;

	// bean
	public Numbering() {
	}

	/**
	 * orElseThrow throws NoSuchElementException when no Numbering of that type exists, so every
	 * type asked for needs a stored entry.
	 */
	public static Numbering get(NumberType type) {
		return Codes.get(Numbering.class).stream()
				.filter(n -> n.type == type)
				.findFirst().orElseThrow(); // never returns null
	}

	public static boolean custom(NumberType type) {
		// A null customNumbers counts as false.
		return Boolean.TRUE.equals(get(type).customNumbers);
	}

	public boolean isCustomerNumbersVisible() {
		return type == NumberType.person;
	}

	// == Validation ==
	@Override
	public List<ValidationMessage> validate() {
		if (!StringUtils.isEmpty(prefix) && !PATTERN.matcher(prefix).matches()) {
			return List.of(Validation.createInvalidValidationMessage($.prefix));
		}
		// Null means the prefix is valid; an empty prefix is not checked.
		return null;
	}
}
