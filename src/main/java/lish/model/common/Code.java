/*
 * Base for named code entities: it adds a required, searchable name that doubles as the rendering,
 * and getInstance finds the single code object of a class. In multi-tenant mode the lookup goes by
 * the current user's tenant and throws NullPointerException when user, tenant or code is missing;
 * otherwise the first code of the class is returned.
 */
package lish.model.common;

import lish.LisheaneAuthentication;
import lish.repository.LisheaneRepository;

import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.util.Codes;

public abstract class Code extends Dbo implements org.minimalj.model.Code, Rendering {

	@NotEmpty
	@Size(255)
	@Searched
	@Width(value = 150, maxWidth = 250)
	public String name;

	@Override
	public CharSequence render() {
		return name;
	}

	public static <T extends org.minimalj.model.Code> T getInstance(Class<T> clazz) {
		if (LisheaneRepository.isMultiTenant()) {
			// Separate checks give a message saying whether the user, the tenant or the code was
			// missing.
			if (LisheaneAuthentication.getUser() == null)
				throw new NullPointerException("User is null");
			if (LisheaneAuthentication.getUser().tenant == null)
				throw new NullPointerException("Tenant is null");
			T code = Codes.get(clazz, LisheaneAuthentication.getUser().tenant);
			if (code == null) throw new NullPointerException(clazz.getSimpleName() + " not found: " + LisheaneAuthentication.getUser().tenant);
			return code;
		} else {
			// Without tenants the first listed code is taken.
			return Codes.get(clazz).get(0);
		}
	}

}
