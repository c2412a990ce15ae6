/*
 * Imports people from a vCard file. Each card that has a structured name and a non-empty family
 * name becomes a new or updated Person. A card is matched to an existing person through a Sync row
 * that links the card's UID to the person's row id. imprt passes the file to Backend.execute, and
 * the transaction parses every card and returns how many it stored. New persons get the next
 * person number and, when the card has a UID, their own Sync row, so importing the same cards
 * again updates those persons instead of adding duplicates.
 */
package lish.backend.sync;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Address;
import ezvcard.property.SimpleProperty;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lish.backend.common.NextNumberTransaction;
import lish.model.common.Numbering;
import lish.model.common.Sync;
import lish.model.common.SyncSimple;
import lish.model.person.Person;

import org.apache.commons.lang3.StringUtils;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

public class VcardImport implements FileImport {
	
	@Override
	public int relevance(String filename, String firstLine) {
		// Only the extension is checked; firstLine is ignored, and any other file scores 0.
		if (filename.endsWith(".vcf")) return 100;

		return 0;
	}

	@Override
	public CharSequence render() {
		return "Personen (vCard)";
	}

	@Override
	public void imprt(Frontend.NamedFile file) {
		Backend.execute(new VcardImportTransaction(file));
	}

	public record VcardImportTransaction(Frontend.NamedFile file) implements Transaction<Integer> {

		public Class<?> getClazz() {
			return Person.class;
		}
		
		public SyncSimple.SyncClass getSyncClass() {
	  		return SyncSimple.SyncClass.person;
		}

		@Override
		public Integer execute() {
			int count = 0;
			try {
				List<VCard> vCards = Ezvcard.parse(file.getInputStream()).all();
				for (VCard vCard : vCards) {
					StructuredName structuredName = vCard.getStructuredName();
					// Cards without a structured name are skipped and not counted.
					if (structuredName == null) continue;
					Person person = null;
					if (vCard.getUid() != null) {
						// The lookup keys on the table name "person" plus the UID value; if
						// several rows match, the first one decides the person.
						List<Sync> sync = find(Sync.class, By.field(Sync.$.table, "person").and(By.field(Sync.$.extId, vCard.getUid().getValue())));
						if (!sync.isEmpty()) {
							person = read(Person.class, sync.get(0).rowId.intValue());
						}
					}
					if (person == null) {
						person = new Person();
						person.isCompany = false;
						person.isCustomer = true;
					}
					person.email = vCard.getEmails().stream().map(SimpleProperty::getValue).collect(Collectors.joining(","));
					person.name = structuredName.getFamily();
					// Skipped here, the card is neither stored nor counted, even though an
					// existing person was already loaded and its email changed in memory.
					if (StringUtils.isEmpty(person.name)) continue;
					
					person.firstName = structuredName.getGiven();
					person.setPhones(vCard.getTelephoneNumbers().stream().map(Telephone::getText).collect(Collectors.joining(",")));
					// Only the first address of the card is used; any further ones are ignored.
					if (!vCard.getAddresses().isEmpty()) {
						Address address = vCard.getAddresses().get(0);
						person.address.setNames(person.firstName, person.name);
						person.address.street = address.getStreetAddress();
						person.address.zip = address.getPostalCode();
						person.address.city = address.getLocality();
					}
					if (person.id != null) {
						update(person);
					} else {
						// A person number is drawn only for new persons, by running the numbering
						// transaction directly inside this one.
						person.number = new NextNumberTransaction(Numbering.NumberType.person).execute();
						person.id = (Integer) insert(person);
						if (vCard.getUid() != null){
							Sync sync = new Sync();
							sync.table = "person";
							sync.extId = vCard.getUid().getValue();
							sync.rowId = person.id.longValue();
							sync.lastSynchronized = LocalDateTime.now();
							insert(sync);
						}
					}
					count++;
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return count;
		}
		
	}
}
