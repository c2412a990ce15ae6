/*
 * Keeps a booking's description in a separate row keyed by the AccountTrx id. When such a row
 * exists, its text is required and limited to 255 characters, the same size as
 * AccountTrx.description.
 */
package lish.model.finance;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;

public class AccountTrxText {

	public static final AccountTrxText $ = Keys.of(AccountTrxText.class);
	
	@AutoIncrement(false)
	@Comment("Keine eigene Id, muss derjenigen von AccountTrx entsprechen. Es kann Unterbrüche in der Id-Reiehenfolge geben, da fast keine Buchung einen zusätzlichen Text hat")
	public Long id;
	
	@Size(255)
	@Width(150)
	@NotEmpty
	public String description;
}
