/*
 * Imports persons from a CSV export as one backend transaction. The header row decides which
 * columns feed which Person properties, plus a few columns with special handling. Each data row is
 * matched to an earlier import through SyncSimple records keyed on its Datensatz ID. Unknown rows
 * are inserted and get a sync record; known rows are rebuilt from the CSV and written back only
 * when they differ from the stored person.
 */
package lish.backend.sync;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.backend.common.NextNumberTransaction;
import lish.model.common.Dbo;
import lish.model.common.Numbering;
import lish.model.common.SyncSimple;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.CsvReader;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.FieldUtils;
import org.minimalj.util.IdUtils;
import org.minimalj.util.StringUtils;

public class PersonImport implements FileImport {

    @Override
    public int relevance(String name, String firstLine) {
        if (name.endsWith(".csv")) {
            if (firstLine.contains("Name 1")) {
                return 80;
            } else {
                return 20;
            }
        } else {
            return 10;
        }
    }

    @Override
    public CharSequence render() {
        return "Personen";
    }

    @Override
    public void imprt(Frontend.NamedFile file) {
        Backend.execute(new PersonImportTransaction(file));
    }

    /**
     * Holds only the file; lookups and writes go through repository, read, insert and update
     * inherited from Transaction, inside Backend.execute.
     */
    public record PersonImportTransaction(Frontend.NamedFile file) implements Transaction<Integer> {

        /**
         * Maps German column titles to Person property keys; createMapping skips any title that is
         * absent from the file.
         */
        private static final Map<String, Object> KEYS = new HashMap<>();

        static {
            KEYS.put("Nr.", Person.$.number);

            KEYS.put("Name 1", Person.$.name);
            KEYS.put("Anrede", Person.$.salutation);
            KEYS.put("Titel", Person.$.title);

            KEYS.put("Adresse", Person.$.address.street);
            KEYS.put("PLZ", Person.$.address.zip);
            KEYS.put("Ort", Person.$.address.city);

            KEYS.put("Bemerkungen", Person.$.note);
        }

        public Class<?> getClazz() {
            return Person.class;
        }

        public SyncSimple.SyncClass getSyncClass() {
            return SyncSimple.SyncClass.person;
        }

        @Override
        public Integer execute() {
            CsvReader reader = new CsvReader(file.getInputStream());
            List<String> headers = reader.readRecord();
            // An empty file has no header row, and nothing is imported; every path returns null
            // rather than a count.
            if (headers == null) return null;

            Map<Integer, Object> mapping = createMapping(headers);

            // The external record id links a CSV row to the person created from it on an earlier
            // import.
            int extIdColumn = headers.indexOf("Datensatz ID");

            reader.readValues(values -> {
                int extId = FieldUtils.parse(values.get(extIdColumn), Integer.class);
                Object existingEntity = null;
                // A sync record means the row was imported before, and its rowId points at the
                // stored person.
                SyncSimple sync = SyncSimple.get(repository(), getSyncClass(), extId);
                if (sync != null) {
                    existingEntity = read(getClazz(), sync.rowId);
                }
                // A fresh person is filled from the row even for known rows; the stored person
                // serves only for comparison and for the flags copied in convert.
                Object entity = CloneHelper.newInstance(getClazz());
                if (entity instanceof Dbo) {
                    ((Dbo) entity).active = true;
                }

                // Generic columns come first, so the special handling can see whether number was
                // already set from the CSV.
                convert(values, mapping, entity);
                convert(values, headers, (Person) entity, (Person) existingEntity);

                if (existingEntity == null) {
                    Object id = insert(entity);
                    IdUtils.setId(entity, id);
                    // Stores the external id, the new row id and the import time, so the next
                    // import finds this person.
                    SyncSimple.insert(repository(), entity, getSyncClass(), extId, LocalDateTime.now());
                } else {
                    // Unchanged rows cause no write; a changed row replaces the stored person
                    // under its existing id.
                    if (!EqualsHelper.equals(existingEntity, entity)) {
                        IdUtils.setId(entity, sync.rowId.intValue());
                        update(entity);
                    }
                }
            });

            return null;
        }

        /**
         * Turns header titles into a column index → Property map. For example, headers Nr., Name 1
         * and Ort map index 0, 1 and 2 to number, name and address.city, while unknown headers
         * such as Datensatz ID are ignored.
         */
        private Map<Integer, Object> createMapping(List<String> headers) {
            HashMap<Integer, Object> mapping = new HashMap<>();
            for (Map.Entry<String, Object> key : KEYS.entrySet()) {
                int index = headers.indexOf(key.getKey());
                if (index >= 0) {
                    Property property = Keys.getProperty(key.getValue());
                    mapping.put(index, property);
                }
            }
            return mapping;
        }

        /**
         * Parses each mapped cell into its property's type after removing a leading apostrophe, so
         * '0041 is parsed as 0041.
         */
        private void convert(List<String> values, Map<Integer, Object> mapping, Object object) {
            for (Map.Entry<Integer, Object> entry : mapping.entrySet()) {
                String s = values.get(entry.getKey());
                Object m = entry.getValue();
                if (m instanceof Property property) {
                    if (s.startsWith("'")) {
                        s = s.substring(1);
                    }
                    Object value = FieldUtils.parse(s, property.getClazz());
                    property.setValue(object, value);
                }
            }
        }

        /**
         * Handles columns that do not map one-to-one: contact kind, the second name line, and the
         * several e-mail and phone columns.
         */
        private void convert(List<String> values, List<String> headers, Person person, Person existingEntity) {
            int columnKontaktart = headers.indexOf("Kontaktart");
            int columnName2 = headers.indexOf("Name 2");

            int columnEMail = headers.indexOf("E-Mail");
            int columnEMail2 = headers.indexOf("E-Mail 2");

            int columnTelefon = headers.indexOf("Telefon");
            int columnTelefon2 = headers.indexOf("Telefon 2");
            int columnMobile = headers.indexOf("Mobile");

            // A person without a number from the CSV gets the next one from the person numbering,
            // run inside this transaction.
            if (StringUtils.isEmpty(person.number)) {
                person.number = new NextNumberTransaction(Numbering.NumberType.person).execute();
            }
            // Kontaktart Firma makes Name 2 the company add-on; any other value makes it the first
            // name. In both cases the other field is cleared.
            if ("Firma".equals(values.get(columnKontaktart))) {
                person.isCompany = true;
                person.companyAddOn = values.get(columnName2);
                person.firstName = null;
            } else {
                person.isCompany = false;
                person.firstName = values.get(columnName2);
                person.companyAddOn = null;
            }

            // Customer and supplier flags are not in the CSV, so a known person keeps its stored
            // flags and a new one starts as a customer.
            if (existingEntity != null) {
                person.isCustomer = existingEntity.isCustomer;
                person.isSupplier = existingEntity.isSupplier;
            } else {
                person.isCustomer = true;
            }

            // The two e-mail columns and the three phone columns are passed together to the Person
            // setters.
            person.setEmails(values.get(columnEMail), values.get(columnEMail2));
            person.setPhones(values.get(columnTelefon), values.get(columnTelefon2), values.get(columnMobile));
        }

    }

}
