/*
 * Plugin that supplies username and password login via LisheaneUserPasswordAuthentication.
 */
package lish.plugin;

import org.minimalj.security.Authentication;

public class LisheaneUserPasswordAuthenticationPlugin implements LisheaneAuthenticationPlugin {

	@Override
	public Authentication createAuthentication() {
		return new LisheaneUserPasswordAuthentication();
	}

}
