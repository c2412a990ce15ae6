/*
 * Holds either a batch of an article or, when serialNumber is set, one serialized item. Validation
 * requires a charge or a serial number, and rejects expiry and entry dates on serialized items.
 * Ordering and rendering use only the charge text.
 */
package lish.model.stock;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.model.article.Article;
import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;

@Comment("Falls die Spalte SerialNumber gesetzt ist dann ist dies ein konkreter einzelner Artikel mit einer Seriennummer, sonst eine Charge")
public class ArticleCharge extends DboBase implements Validation, Rendering, Comparable<ArticleCharge> {

	/**
	 * Key object whose fields name properties in validation messages.
	 */
	public static final ArticleCharge $ = Keys.of(ArticleCharge.class);
	
	public Long id;

	@Size(255)
	@Width(150)
	@Comment("Bei Seriennummer eine eventuelle Referenz auf die Charge. Sonst einfach die Nummer der Charge. Muss zusammen mit Artikel eindeutig sein")
	public String charge;

	@NotEmpty
	@Comment("Bei einer Verpackungseinheit muss hier auf den Artikel verwiesen werden aus dem die VE besteht")
	public Article.ArticleRef article;

	@Comment("Nur für Chargen.")
	public LocalDate expiryDate;

	@Comment("Nur für Chargen. Das letzte Mal als diese Charge angeliefert wurde. Wird also immer wieder überschrieben")
	public LocalDate entryDate;
	
	@Size(255)
	@Width(150)
	@Comment("Muss zusammen mit Artikel eindeutig sein")
	public String serialNumber;

	@Comment("Person die die Seriennummer gekauft (oder ausgeliehen) hat")
	public Integer personId;

	@Override
	public CharSequence render() {
		// Returns the charge text, which can be null for an item known only by its serial number.
		return charge;
	}

	/**
	 * A row can be both a charge and a serial number, because a serialized item may also carry its
	 * charge reference.
	 */
	public boolean isCharge() {
		return !StringUtils.isEmpty(charge);
	}

	public boolean isSerialNumber() {
		return !StringUtils.isEmpty(serialNumber);
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> validationMessages = new ArrayList<ValidationMessage>();
		// Both fields get an empty message, so the user sees that either one satisfies the rule.
		if (StringUtils.isEmpty(charge) && StringUtils.isEmpty(serialNumber)) {
			validationMessages.add(Validation.createEmptyValidationMessage($.charge));
			validationMessages.add(Validation.createEmptyValidationMessage($.serialNumber));
		}
		// The dates belong only to batches, so a serialized item carrying either date is invalid.
		if (this.isSerialNumber()) {
			if (expiryDate != null) {
				validationMessages.add(Validation.createInvalidValidationMessage($.expiryDate));
			}
			if (entryDate != null) {
				validationMessages.add(Validation.createInvalidValidationMessage($.entryDate));
			}
		}
		return validationMessages;
	}

	@Override
	public int compareTo(ArticleCharge o) {
		// A null charge sorts before any text and two nulls are equal; otherwise strings are
		// compared by character, so "A10" comes before "A9".
		return this.charge == null ? (o.charge == null ? 0 : -1) : (o.charge == null ? 1 : this.charge.compareTo(o.charge));
	}
	
}
