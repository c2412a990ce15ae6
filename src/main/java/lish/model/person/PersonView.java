/*
 * Reduced view of Person holding the fields needed in lists and references, and rendered the same
 * way as Person. Email and phone are read from their comma lists. Payment days live in Person's
 * attributes, so they are read by loading the full Person once and caching it in a transient
 * field.
 */
package lish.model.person;

import lish.frontend.util.PhoneFormElement;
import lish.model.address.Address;
import lish.model.admin.Settings;
import lish.model.article.Tariff;
import lish.model.common.Dbo;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.util.StringUtils;

public class PersonView extends Dbo implements View<Person>, Rendering {
	public static final PersonView $ = Keys.of(PersonView.class);
	
	private transient Person person;
	
	public Integer id;
	
	public Boolean isCompany;

	@Size(60)
	@Searched
	@Width(value=50, maxWidth=50)
	public String number;
	
    public String salutation;
    public String firstName;
    public String name;
    
	public boolean isCmpany() {
    	return isCompany != null && isCompany;
    }
		
	@Width(value=50, maxWidth=50)
	public String getSalutationOrCompany() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "salutationOrCompany");
		if (isCmpany()) {
			return "Firma";
		} else {
			return salutation;
		}
	}
	
	@Width(value=250, maxWidth=500)
	public String getName() {
		return Keys.isKeyObject(this) ? Keys.methodOf(this, "name") : String.valueOf(render());
	}
	
	
    public final Address address = new Address();
    
    @Width(70)
    public String phone;
    
    @Width(70)
    public String email;

    public Person.PaymentType paymentType;
    
    public Tariff tariff;
    
    public String note;

	public String getEmail() {
		return !StringUtils.isEmpty(email) ? email.split(",")[0] : null;
	}
	
	/**
	 * Formatting is delegated to PhoneFormElement, using the country from Settings.
	 */
	public String getFirstPhone() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "firstPhone");

		return PhoneFormElement.render(phone, Settings.get().country, true);
	}

	public String getFirstEmail() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "firstEmail");

		// A leading comma makes indexOf return 0, so the whole string is returned. Unlike
		// getEmail, an empty string is returned as it is rather than as null.
		if (email != null && email.indexOf(',') > 0) {
			return email.substring(0, email.indexOf(','));
		}
		return email;
	}

	public Integer getPaymentInDays() {
		// The loaded Person is cached, so later calls see its state as it was at the first access.
		if (person == null) person = ViewUtils.viewed(this);
		return person.getPaymentInDays();
	}
	
	@Override
	public CharSequence render() {
		if (isCmpany()) {
			return name ;
		} else {
			return name  + (!StringUtils.isEmpty(firstName) ? ", " + firstName : "");
		}
	}

}
