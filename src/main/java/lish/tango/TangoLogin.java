/*
 * Public-field holder for a login's user, password and mandant.
 */
package lish.tango;

public class TangoLogin {
	public String user;
	public String password;
	public Integer mandant;	
}
