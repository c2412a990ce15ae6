/*
 * Common technical fields for persisted entities: creation date, last update and the last user who
 * changed the row, each marked as a TechnicalField of the matching type. visible returns By.ALL,
 * so there is no restriction unless a subclass overrides it, and Dbo.active combines its criteria
 * with this. UserRef is a View of User holding only id and login, rendered as the login.
 */
package lish.model.common;

import java.time.LocalDateTime;

import lish.model.admin.User;

import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.Width;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;

public abstract class DboBase {

	@TechnicalField(TechnicalField.TechnicalFieldType.CREATE_DATE)
	@Size(8)
	@NotEmpty
	public LocalDateTime createDate;

	@TechnicalField(TechnicalField.TechnicalFieldType.EDIT_DATE)
	@Size(8)
	@Width(100)
	@NotEmpty
	public LocalDateTime lastUpdate;

	@Comment("Der letzte Benutzer der diese Entity / Row erstellt, geändert oder gelöscht hat. Leer bei technischem User.")
	@TechnicalField(TechnicalField.TechnicalFieldType.EDIT_USER)
	public UserRef lastChangeUser;

	// == User Ref ==
	public static class UserRef implements View<User>, Rendering {
		public Integer id;
		public String login;

		@Override
		public CharSequence render() {
			return login;
		}
	}

	// == Methods ==

	public Criteria visible() {
		return By.ALL;
	}

}
