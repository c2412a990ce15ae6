/*
 * Model of an extra, labelled address of a person. It holds a name such as a delivery address
 * label plus an embedded Address, and render puts the label above the address lines.
 */
package lish.model.address;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

@Comment("Eine zusätzliche Adresse einer Person, zum Beispiel Liefer- oder Rechnungsadresse")
public class NamedAddress implements Rendering {
	public static final NamedAddress $ = Keys.of(NamedAddress.class);

	@Size(60)
	@NotEmpty
	@Comment("Bezeichnung der Adresse, zum Beispiel 'Lieferadresse'. Leer bei der Hauptadresse der Person.")
	public String addressName;

	public final Address address = new Address();

	@Override
	public CharSequence render() {
		// Address.render drops blank lines, so an address without data renders as empty. In that
		// case only the label is returned, with no trailing newline.
		CharSequence addressText = address.render();
		if (StringUtils.isBlank(addressName)) {
			return addressText;
		} else if (addressText.length() == 0) {
			return addressName;
		} else {
			return addressName + "\n" + addressText;
		}
	}
}
