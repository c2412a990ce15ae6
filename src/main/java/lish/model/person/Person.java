/*
 * Persistent entity for a natural person or a company, which can be customer, supplier,
 * marketplace or reseller at once. The isCompany flag decides which name fields are visible, which
 * name validate requires, and how the person is rendered. Credit limit and payment days are not
 * fields of their own: they are entries in the attributes list, read and written through getter
 * and setter pairs. Several getters first check Keys.isKeyObject, so that on the $ key object they
 * return a property key that validate and the forms can reference. Transient fields hold relation,
 * order and sum data filled in at runtime, for example by loadRelatedPersons.
 */
package lish.model.person;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.frontend.util.EmailFormat;
import lish.model.address.Address;
import lish.model.address.NamedAddress;
import lish.model.admin.Settings;
import lish.model.article.Tariff;
import lish.model.common.Attribute;
import lish.model.common.AttributeType;
import lish.model.common.Dbo;
import lish.model.order.OrderView;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;

@Comment("Eine Person kann ein natürliche oder juristische Person sein. Auch kann eine Person Kunde oder Lieferant, beides oder anderes sein.")
public class Person extends Dbo implements Rendering, Validation {
	/**
	 * Key object used to name properties without strings, for example $.email in validation
	 * messages and $.isSupplier in the criteria below.
	 */
	public static final Person $ = Keys.of(Person.class);
	
	public Integer id;

    @NotEmpty
    public Boolean isCompany = false;
    
    @NotEmpty
    public Boolean isMarketplace = false;
    
    @NotEmpty
    public Boolean isReseller = false;
    
    public boolean isCmpany() {
    	return isCompany != null && isCompany;
    }
    
    public boolean isPerson() {
    	return isCompany != null && !isCompany;
    }
    
    @NotEmpty
    public Boolean isCustomer = false;
    
    @Visible("isCustomer")
    public Tariff tariff;
    
    @Visible("isCustomer")
    public PaymentType paymentType;
    
    public static enum PaymentType { checkout, invoice, prepayment, batch };
    
    @NotEmpty
    public Boolean isSupplier = false;

    /**
     * Query criteria that select persons whose supplier or customer flag is true.
     */
    public static final Criteria SUPPLIER = By.field($.isSupplier, true);
    public static final Criteria CUSTOMER = By.field($.isCustomer, true);

	@Size(32)
	@Searched
	@Width(value=50, maxWidth=50)
	@NotEmpty
	public String number;
	
	@Size(100)
	@Searched
	@NotEmpty
	@Comment("Bei natürlicher Person: Nachname, bei Firma: Firmenname")
	public String name;
	
	@Size(60)
	@Visible("isCmpany")
	@Searched	
	public String companyAddOn;
	
	@Size(255)
	@Visible("isPerson")
	public String salutation;
	
	@Size(50)
	@Visible("isPerson")
	public String title;
	
	@Size(60)
	@Visible("isPerson")
	@Searched
	public String firstName;
	
	/**
	 * Used only when a new company is entered; validate reports contactName as empty once
	 * contactFirstName is filled.
	 */
	@Size(100)
	@Visible("isCmpany")	
	@Comment("Nur bei Neuerfassung")
	public transient String contactName;
	
	@Size(100)
	@Visible("isCmpany")	
	@Comment("Nur bei Neuerfassung")
	public transient String contactFirstName;

	@Size(1)
	public String sex;
	
	@Size(255)
	@Width(70)
	@Comment("Telefonnummern werden im internationalen Format gespeichert (+41 76 123 45 67) aber im Format des Settings Landes angezeigt. Mehrere Nummer könnten mit Komma separiert eingegeben werden.")
	public String phone;
	
	/**
	 * Splits the stored comma list without trimming, so "a, b" gives "a" and " b". A null or empty
	 * phone gives an empty array.
	 */
	public String[] getPhones() {
		return !StringUtils.isEmpty(phone) ? phone.split(",") : new String[0];
	}
	
	public void setPhones(String... phones) {
		this.phone = concatNotEmpty(phones);
	}
	
	/**
	 * Drops the entries StringUtils.isEmpty rejects and joins the rest with commas, so ("a", null,
	 * "", "b") becomes "a,b" and no arguments give an empty string.
	 */
	public String concatNotEmpty(String... strings) {
		ArrayList<String> stringList = new ArrayList<>(strings.length);
	    for (String s : strings) {
	        if(!StringUtils.isEmpty(s)) {
	            stringList.add(s);
	        }
	    }
	    return String.join(",", stringList.toArray(new String[]{}));
	}
	
	@Size(255)
	@Width(70)
	@Comment("Mehrere Email-Adressen können durch Komma getrennt eingegeben werden, mit oder ohne Leerschlag danach. Alle Adresses müssen gültig sein. In Settings kann bestimmt werden ob NotEmpty")
	public String email;

	@Visible("isPerson")
	public LocalDate dateBirth;

	/**
	 * Shown whenever isPerson is false, which covers companies and also a null isCompany.
	 */
	@Size(3)
	@Visible("!isPerson")
	public String currency;
		
	@Decimal(2)
	public transient BigDecimal sumOrders;
	
	@Decimal(2)
	public transient BigDecimal sumOpenInvoices;
	
	/**
	 * Filled by loadRelatedPersons and null until then.
	 */
	public transient List<PersonRelationView> relations;
	
    @Size(100)
    @Visible("isCmpany")
	public String getCompanyName() {
		// Company name and last name are both backed by the single name field, so the two getter
		// and setter pairs change the same value. The key-object branch passes name as the field
		// this derived property depends on.
		return Keys.isKeyObject(this) ? Keys.methodOf(this, "companyName", name) : name;
	}
	
	public void setCompanyName(String name) {
		this.name = name;
	}

    @Size(100)
    @Visible("isPerson")
	public String getLastName() {
		return Keys.isKeyObject(this) ? Keys.methodOf(this, "lastName", name) : name;
	}
	
	public void setLastName(String name) {
		this.name = name;
	}
	
	@Comment("Zumindest der Name muss bei der Adresse gesetzt sein. Es muss nicht unbedingt der Personen- oder Firmennamen sein, aber er muss gesetzt sein.")
	public final Address address = new Address();

	public List<NamedAddress> addresses = new ArrayList<>();
	
	public final List<Attribute> attributes = new ArrayList<>();
	
	@Size(2)
	@Comment("de, fr, en, etc.")
	public String language;

	@Visible("isCmpany")
	@Size(13)
	@Comment("Früher iln genannt, oder ean")
	public Long gln;
	
	@Visible("isCmpany")
	@Size(60)
	public String mwst;
	
	@Visible("isCmpany")
	@Size(60)	
	public String handelsregister;
	
	@Size(1023)
	@Comment("Kurze Bemerkung. Wird in Tabellenübersichten angezeigt. Ohne Zeitangabe.")
	public String note;

	/**
	 * Relation entered for a person: the description, the direction, and the other party's name
	 * and company flag. validate checks these against the matching PersonRelationType.
	 */
	@Size(255)
	public transient String relationDescription;

	public transient Boolean relationIsFrom;

	public transient Boolean relationPersonFromIsCompany;

	@Size(255)	
	public transient String relationFromPersonName;
	
	public transient List<OrderView> relatedOrders;
	
	@Width(value=50, maxWidth=50)
	public String getSalutationOrCompany() {
		// Companies get the fixed label "Firma" in place of a salutation.
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "salutationOrCompany");
		if (isCmpany()) {
			return "Firma";
		} else {
			return salutation;
		}
	}

	@Width(value=100, maxWidth=250)
	public String getName() {
		// Converts render() with String.valueOf, so a company whose name is null yields the text
		// "null".
		return Keys.isKeyObject(this) ? Keys.methodOf(this, "name") : String.valueOf(render());
	}
	
	@Visible("relationDefined")
	public String getRelationText() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "relationText", relationIsFrom, relationDescription, $.getLastName(), $.getCompanyName());
		}
		// relationFromPersonName is the other party and name is this person;
		// PersonRelationView.render decides the layout of the text.
		return PersonRelationView.render(relationFromPersonName, relationIsFrom, relationDescription, name);
	}
	
	public boolean relationDefined() {
		return relationIsFrom != null && !StringUtils.isBlank(relationDescription);
	}
	
	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		// A null isCompany is handled like a natural person here, so the last name becomes
		// mandatory.
		if (isCmpany()) {
			Validation.validateNotEmpty(this, messages, $.getCompanyName());
		} else {
			Validation.validateNotEmpty(this, messages, $.getLastName());
		}
		// The main address needs its names filled, whatever the person's own name is.
		if (StringUtils.isEmpty(address.names)) {
			messages.add(Validation.createEmptyValidationMessage($.address.names));
		}
		// Whether customers must have an email address is a global switch in Settings.
		if (Settings.get().emailNotEmpty && Boolean.TRUE.equals(isCustomer)) {
			Validation.validateNotEmpty(this, messages, $.email);
		}
		// Credit limit and payment days are checked only for customers; their values come from the
		// attributes list through the getters below.
		if (isCustomer()) {
			Validation.validateNotInvalid(this, $.getCreditLimit(), messages);
			
			Validation.validateNotInvalid(this, $.getPaymentInDays(), messages);			
		}
		
		if (!EmailFormat.isValid(email, true)) {
			messages.add(Validation.createInvalidValidationMessage($.email));
		}
		
		// The relation is checked only if a description is entered, and it then needs a direction.
		// If the description matches an active PersonRelationType, a forbidden type is rejected
		// for a person without an id; otherwise the type's from and to restrictions are checked
		// against both company flags. Example: with restrictionFrom set to person, relationIsFrom
		// true and isCompany true, this company is the from side, so the description is flagged.
		if (!StringUtils.isEmpty(relationDescription)) {
			if (relationIsFrom == null) {
				messages.add(Validation.createInvalidValidationMessage($.relationIsFrom));
			}
			
			Optional<PersonRelationType> personRelationType = PersonRelationType.getPersonRelationType(relationDescription);
			personRelationType.ifPresent(t -> {
				// A forbidden type on a person that already has an id skips this branch and goes
				// on to the restriction check.
				if (t.forbidden && id == null) {
					// neue Beziehungen müssen erfasst werden
					messages.add(Validation.createInvalidValidationMessage($.relationDescription));
				} else if (relationIsFrom != null) {					
					boolean invalid = !t.validWith(relationIsFrom, isCompany, relationPersonFromIsCompany);
					if (invalid) {
						messages.add(Validation.createInvalidValidationMessage($.relationDescription));
					}
				}
			});
		}
		
		if (!StringUtils.isBlank(contactFirstName) && StringUtils.isBlank(contactName)) {
			messages.add(Validation.createEmptyValidationMessage($.contactName));
		}
		
		return messages;
	}
	
	@Override
	public CharSequence render() {
		// A company renders as its name alone. A person renders as "name, firstName", for example
		// "Muster, Hans", or as just the name when firstName is empty.
		if (isCmpany()) {
			return name;
		} else {
			return name + (!StringUtils.isEmpty(firstName) ? ", " + firstName : "");
		}
	}
	
	public boolean hasAddress() {
		return !StringUtils.isEmpty(address.names);
	}

	/**
	 * The main address is copied with CloneHelper.deepCopy into a new NamedAddress at index 0, so
	 * edits to that entry don't reach this.address. The further entries are the same objects held
	 * in addresses.
	 */
	public List<NamedAddress> getAllAddresses() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "allAddresses");
		
		List<NamedAddress> namedAddresses = new ArrayList<NamedAddress>();
		NamedAddress mainAddress = new NamedAddress();
		CloneHelper.deepCopy(address, mainAddress.address);
		namedAddresses.add(mainAddress);
		namedAddresses.addAll(addresses);
		return namedAddresses;
	}
	
	public String getEmail() {
		// Returns the first entry of the comma list, untrimmed, or null when email is empty.
		return !StringUtils.isEmpty(email) ? email.split(",")[0] : null;
	}	

	public String[] getEmails() {
		return !StringUtils.isEmpty(email) ? email.split(",") : new String[0];
	}
	
	public void setEmails(String... emails) {
		this.email = concatNotEmpty(emails);
	}

	/**
	 * Rebuilds relations from both sides. Relations where this person is personView1 come first
	 * with from true, then those where it is personView2 with from false, so each view points at
	 * the other party.
	 */
	public void loadRelatedPersons() {
		relations = new ArrayList<>();
		Backend.find(PersonRelation.class, By.field(PersonRelation.$.personView1, this)).forEach(relation -> relations.add(PersonRelationView.from(relation, true)));
		Backend.find(PersonRelation.class, By.field(PersonRelation.$.personView2, this)).forEach(relation -> relations.add(PersonRelationView.from(relation, false)));
	}
	
	/**
	 * Null-safe checks of the Boolean flags: null counts as false.
	 */
	public boolean isCustomer() {
		return Boolean.TRUE.equals(isCustomer);
	}

	public boolean isSupplier() {
		return Boolean.TRUE.equals(isSupplier);
	}
	
	@Decimal(2)
	@Visible("isCustomer")
	public BigDecimal getCreditLimit() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "creditLimit");
		
	    // Returns the first creditLimit attribute converted by Attribute::getBigDecimal, or null
	    // if there is none.
	    Optional<BigDecimal> value = attributes.stream().filter(a -> a.attributeType == AttributeType.creditLimit).map(Attribute::getBigDecimal).findFirst();
	    return value.orElse(null);
	}

	public void setCreditLimit(BigDecimal value) {
		Attribute.set(attributes, AttributeType.creditLimit, value);
	}
	
	@Visible("isCustomer")	
	public Integer getPaymentInDays() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "paymentInDays");
		return getPaymentInDaysOptional().orElse(null);
	}
	
	/**
	 * Same lookup for paymentInDays; getPaymentInDays turns an absent value into null.
	 */
	public Optional<Integer> getPaymentInDaysOptional() {
	    return attributes.stream().filter(a -> a.attributeType == AttributeType.paymentInDays).map(Attribute::getInteger).findFirst();
	}
	

	public void setPaymentInDays(Integer value) {
		Attribute.set(attributes, AttributeType.paymentInDays, value);
	}

	public Optional<Attribute> getAttribute(AttributeType attributeType) {
	    return attributes.stream().filter(a -> a.attributeType == attributeType).findFirst();
	}

}
