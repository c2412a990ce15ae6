/*
 * Named code for salutations, carrying the set of salutation types it applies to; the set is final
 * and starts empty, so callers add to it instead of replacing it.
 */
package lish.model.common;

import java.util.HashSet;
import java.util.Set;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Width;

public class Salutation extends Code {
	public static final Salutation $ = Keys.of(Salutation.class);

	public Integer id;

	public static enum SalutationType {
		male, female, familiy
	}
	
	@Width(250)
	public final Set<SalutationType> salutationTypes = new HashSet<>();

	// bean
	public Salutation() {
	}
}
