/*
 * Catalogue code for a kind of relation between persons. It carries optional restrictions on
 * whether each side must be a person or a company, plus a no-direction flag and a forbidden flag.
 * Person.validate finds the type by name through getPersonRelationType and checks the parties with
 * the three-argument validWith. The two-argument validWith checks a pair whose direction isn't
 * known. validate keeps types without a direction consistent.
 */
package lish.model.person;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.model.common.Code;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;

public class PersonRelationType extends Code implements Validation {
	public static final PersonRelationType $ = Keys.of(PersonRelationType.class);
	
	public Integer id;
	
	public static enum PersonRelationRestriction {person, company};
	
	@Comment("null -> keine Restriction")
	@Width(150)
	public PersonRelationRestriction restrictionFrom;
	
	@Comment("null -> keine Restriction")
	@Width(150)
	public PersonRelationRestriction restrictionTo;
	
	@NotEmpty
	@Comment("true -> Beziehung hat keine Richtung")
	@Width(150)
	public Boolean equivalent = false;
	
	@NotEmpty
	@Comment("true -> Diese Bezeichnung sollte nicht verwendet werden. Z.B. kann 'Sohn' verboten werden, damit immer 'Vater' verwendet wird")
	@Width(150)
	public Boolean forbidden = false;

	public static Optional<PersonRelationType> getPersonRelationType(String relationDescription) {
		// Matches only active codes whose name equals the description; if several share a name,
		// any one of them may be returned.
		return Codes.get(PersonRelationType.class).stream().filter(c -> c.isActive() && StringUtils.equals(relationDescription, c.name)).findAny();
	}
	
	public boolean validWith(Boolean relationIsFrom, Boolean isCompany, Boolean relationPersonFromIsCompany) {
		// Maps this person and the other party onto the from and to sides: when relationIsFrom is
		// true, this person is the from side. All three arguments are unboxed, so none of them may
		// be null.
		Boolean personFromIsCompany = relationIsFrom ? isCompany : relationPersonFromIsCompany;
		Boolean personToIsCompany = relationIsFrom ? relationPersonFromIsCompany : isCompany;
		boolean invalid = restrictionTo == PersonRelationRestriction.company && !personToIsCompany;
		invalid |= restrictionTo == PersonRelationRestriction.person && personToIsCompany;
		invalid |= restrictionFrom == PersonRelationRestriction.company && !personFromIsCompany;
		invalid |= restrictionFrom == PersonRelationRestriction.person && personFromIsCompany;
		return !invalid;
	}
	
	public boolean validWith(Boolean isCompany1, Boolean isCompany2) {
		// Only an explicit FALSE counts as a person and only TRUE as a company, so a null flag is
		// neither. Example: restrictionFrom person and restrictionTo company pass every check with
		// (TRUE, FALSE), and also with (FALSE, TRUE), because the order of the parties isn't
		// checked.
		boolean isPerson1 = Boolean.FALSE.equals(isCompany1);
		boolean isPerson2 = Boolean.FALSE.equals(isCompany2);
		boolean personNeeded = restrictionTo == PersonRelationRestriction.person || restrictionFrom == PersonRelationRestriction.person;
		if (personNeeded && !isPerson1 && !isPerson2) return false;
		boolean personForbidden = restrictionTo == PersonRelationRestriction.company && restrictionFrom == PersonRelationRestriction.company;
		if (personForbidden && (isPerson1 || isPerson2)) return false;
		boolean c1 = Boolean.TRUE.equals(isCompany1);
		boolean c2 = Boolean.TRUE.equals(isCompany2);
		boolean companyNeeded = restrictionTo == PersonRelationRestriction.company || restrictionFrom == PersonRelationRestriction.company;
		if (companyNeeded && !c1 && !c2) return false;
		boolean companyForbidden = restrictionTo == PersonRelationRestriction.person && restrictionFrom == PersonRelationRestriction.person;
		if (companyForbidden && (c1 || c2)) return false;
		return true;
	}
	
	@Override
	public List<ValidationMessage> validate() {
		// An equivalent type has no direction, so both restrictions must be equal; otherwise both
		// fields are flagged. When there is no problem, null is returned rather than an empty
		// list.
		if (equivalent && restrictionFrom != restrictionTo) {
			ArrayList<ValidationMessage> validationMessages = new ArrayList<>();
			validationMessages.add(Validation.createInvalidValidationMessage($.restrictionFrom));
			validationMessages.add(Validation.createInvalidValidationMessage($.restrictionTo));
			return validationMessages;
		}
		return null;
	}

}
