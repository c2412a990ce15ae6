/*
 * Holds bank name and IBAN for an Account, stored under that Account's id. validate checks the
 * IBAN, and mock fills in sample values.
 */
package lish.model.finance;

import java.util.List;

import net.codecrete.qrbill.generator.Payments;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;
import org.minimalj.util.mock.Mocking;

@Comment("Id entspricht der von Account")
public class BankAccount implements Code, Validation, Mocking {
	
	public static final BankAccount $ = Keys.of(BankAccount.class);

	@AutoIncrement(false)
	public Integer id;
	
	@Size(255)
	@NotEmpty
	public String bank;
	
	@Size(34)
	@NotEmpty
	public String iban;
	
	@NotEmpty
	public Boolean invoiceAccount = true;
	
	@Override
	public List<ValidationMessage> validate() {
		// Only invoice accounts with an IBAN are checked. After spaces are removed, the IBAN must
		// start with CH or LI, be 21 characters long and pass Payments.isValidIBAN. The mock value
		// has 26 characters with spaces and 21 without.
		if (!StringUtils.isEmpty(iban) && invoiceAccount) {
			String trimmed = iban.replace(" ", "");
			if ((!trimmed.startsWith("CH") && !trimmed.startsWith("LI")) || trimmed.length() != 21 || !Payments.isValidIBAN(trimmed)) {
				return List.of(Validation.createInvalidValidationMessage($.iban));
			}
		}
		// Returning null means there are no validation messages.
		return null;
	}

	@Override
	public void mock() {
		bank = "Die Bank";
		iban = "CH12 0056 7890 1234 5677 2";
	}
}
