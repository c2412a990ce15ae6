/*
 * Record carrying a Settings value and an email string. The compact constructor rejects a null
 * settings, and execute produces no Settings, returning null.
 */
package lish.backend.common;

import java.util.Objects;
import java.util.logging.Logger;

import lish.model.admin.Settings;

import org.minimalj.transaction.Transaction;

public record CreateSingleCompanyTransaction(Settings settings, String email) implements Transaction<Settings> {
	private static final Logger LOG = Logger.getLogger(CreateSingleCompanyTransaction.class.getName());

	public CreateSingleCompanyTransaction {
		Objects.requireNonNull(settings);
	}

	@Override
	public Settings execute() {
		return null;
	}

}
