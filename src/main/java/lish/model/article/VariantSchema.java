/*
 * Named variant dimension with an id and a required name of at most 255 characters; SIZE and COLOR
 * are ready-made instances carrying only a name and no id.
 */
package lish.model.article;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

public final class VariantSchema {
	public static final VariantSchema $ = Keys.of(VariantSchema.class);

	public static final VariantSchema SIZE = new VariantSchema("Grösse");
	public static final VariantSchema COLOR = new VariantSchema("Farbe");

	public Integer id;
	@Size(255)
	@NotEmpty
	public String name;

	public VariantSchema() {
	}

	public VariantSchema(String name) {
		this.name = name;
	}
}
