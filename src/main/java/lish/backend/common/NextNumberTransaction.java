/*
 * Hands out the next number for one numbering type. It reads that type's Numbering, returns the
 * prefix plus the stored number, and saves the number incremented.
 */
package lish.backend.common;

import java.util.List;
import java.util.Objects;

import lish.model.common.Numbering;

import org.jetbrains.annotations.NotNull;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;

/**
 * Serializable isolation keeps two concurrent calls from receiving the same number.
 */
@Isolation(Isolation.Level.SERIALIZABLE)
public record NextNumberTransaction(@NotNull Numbering.NumberType type) implements Transaction<String> {
	private static final long serialVersionUID = 1L;

	public NextNumberTransaction {
		Objects.requireNonNull(type);
	}

	@Override
	public String execute() {
		List<Numbering> numberingList = find(Numbering.class, By.field(Numbering.$.type, type));
		if (numberingList.isEmpty()) {
			throw new IllegalStateException();
		}

		Numbering numbering = numberingList.get(0);
		// Prefix "RG-" and nextNumber 42 return "RG-42" and store 43.
		Integer nextNumber = numbering.nextNumber;
		numbering.nextNumber++;

		repository().update(numbering);

		return (numbering.prefix != null ? numbering.prefix : "") + Integer.toString(nextNumber);
	}

}
