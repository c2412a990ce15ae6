/*
 * Stores the current time as the given user's last login.
 */
package lish.backend.common;

import java.io.Serializable;
import java.time.LocalDateTime;

import lish.model.admin.User;

import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public record UpdateLastLoginTransaction(User user) implements Transaction<Void> {

	@Override
	public Void execute() {
		LocalDateTime now = LocalDateTime.now();
		// With an SQL repository only the lastLogin column is written; other repositories read the
		// whole user, set the field and update it.
		if (repository() instanceof SqlRepository sqlRepository) {
			sqlRepository.execute("UPDATE " + $(User.class) + " SET " + $(User.$.lastLogin) + " = ? WHERE id = ?", new Serializable[] { now, user.id });
		} else {
			User usr = repository().read(User.class, user);
			usr.lastLogin = now;
			repository().update(usr);
		}
		return null;
	}

}
