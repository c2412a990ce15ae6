/*
 * User account record for login and access checks. It carries the login name, password, roles,
 * departments and the stocks the user may reach. It also keeps per-session values such as tenant,
 * tokens and the postal-address prompt flag in transient fields. Role and department lists are
 * turned into comma-separated display texts. The login doubles as the name and the rendered text.
 */
package lish.model.admin;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lish.model.common.Dbo;
import lish.model.common.DboBase;
import lish.model.person.Person;
import lish.model.stock.Stock;

import org.minimalj.application.Configuration;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.security.model.Password;
import org.minimalj.security.model.UserData;
import org.minimalj.security.model.UserRole;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class User extends Dbo implements UserData, Rendering {

	/**
	 * Key object for this class, used to refer to fields and getter-based properties in a
	 * type-safe way.
	 */
	public static final User $ = Keys.of(User.class);

	public Integer id;

	@Override
	public Object getId() {
		return id;
	}

	@NotEmpty
	@Size(255)
	public String login;

	public transient Integer tenant;

	/**
	 * Final, so getPassword always hands out this same instance and callers change its content
	 * rather than replacing it.
	 */
	public final Password password = new Password();

	public List<UserRole> roles = new ArrayList<>();

	public List<Department> departments = new ArrayList<>();
	
	@Override
	public String getName() {
		return login;
	}

	@Override
	public Password getPassword() {
		return password;
	}

	/**
	 * Null counts as "not changed", so a user whose passwordChanged was never set is asked to
	 * change the password.
	 */
	public boolean needsPasswordChange() {
		return !Boolean.TRUE.equals(passwordChanged);
	}

	public List<UserRole> getRoles() {
		return roles;
	}
	
	public transient String accessToken;
	public transient String idToken;

	@Comment("Es soll nur einmal pro Session nach der postalischen Adresse der Firma gefragt werden falls die leer ist.")
	public transient Boolean askForPostalAddress = true;
	
	public Person person;

	public Boolean passwordChanged;

	@Size(2)
	@Comment("de, fr, en, etc.")
	public String language; 

	// Stock

	@Comment("Der persönliche Benutzer-Lagerplatz")
	public Stock.StockRef userStock;
	
	@Comment("Der Benutzer hat Zugriff zu diesem Lager und allen Lagern die daran hängen")
	public Stock.StockRef stockAccess;
	
	@Width(250)
	public String getRoleNamesText() {
		// When called on the $ key object this returns a property key instead of a value, so the
		// getter can be referenced like a field.
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "roleNamesText");
		// Each role name is looked up as the resource "UserRole.<name>" and the translated texts
		// are joined with ", "; with no roles the result is an empty string.
		return roles.stream().map(role -> role.name)
				.map(name -> Resources.getString(UserRole.class.getSimpleName() + "." + name))
				.collect(Collectors.joining(", "));
	}
	
	/**
	 * True if any role's name equals one of the given names; with no roles, or no names passed, it
	 * is false.
	 */
	public boolean hasRole(String... role) {
		return roles.stream().anyMatch(r -> StringUtils.equals(r.name, role));
	}
	
	public boolean isDemoUser() {
		// A login is the demo user only when the configuration defines DemoUser and its value
		// equals this login exactly.
		return Configuration.available("DemoUser") && StringUtils.equals(Configuration.get("DemoUser"), login);
	}
	
	@Width(150)
	public String getDepartmentNamesText() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "departmentNamesText");
		// Department names are joined in list order with ", ", without translation.
		return departments.stream().map(department -> department.name).collect(Collectors.joining(", "));
	}
	
	// Security 
	
	@NotEmpty(zeroAllowed=true)
	@Comment("Nach zu vielen Versuchen soll der Login gesperrt werden")
	public Integer failedLogins = 0;

	// Favorites

	public static class Favorite extends DboBase implements Code {
		
		public Integer id;
		
		@Size(1024) @NotEmpty
		public String route;
		
		@Size(1024) @NotEmpty
		public String title;
		
	}
	
	// LastLogin
	
	@Size(8)
	@Width(150)
	public LocalDateTime lastLogin;
	
	/**
	 * Renders as the bare login, the same value getName returns.
	 */
	@Override
	public CharSequence render() {
		return login;
	}

}
