/*
 * Plain model of one postcode entry with its additional digits and locality name, filled by
 * PlzImport from the lines of plz.csv.
 */
package lish.model.address;

import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Size;

@Comment("Eine Postleitzahl mit ihrer Ortschaft, wie im Verzeichnis der Post")
public class Plz {

	@Size(4)
	public String postleitzahl;

	@Size(2)
	@Comment("Die Zusatzziffer unterscheidet Ortschaften mit der gleichen Postleitzahl. 00 ist die Hauptortschaft.")
	public String zusatzziffer;

	@Size(27)
	public String ortsbezeichnung;

}
