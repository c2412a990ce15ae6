package lish.plugin;

import java.util.List;
import java.util.Optional;

import org.minimalj.frontend.action.Action;
import org.minimalj.security.Authentication;

/**
 * Ein Plugin, das die Authentication liefert. Verwendet wird das erste
 * gefundene.
 */
public interface LisheaneAuthenticationPlugin extends LisheanePlugin {

	public Authentication createAuthentication();

	/**
	 * @return Action um einen neuen Mandanten zu erstellen oder <code>null</code>
	 */
	public default Action createTenantCreator() {
		return null;
	}

	public static Optional<Authentication> getAuthentication(List<LisheanePlugin> plugins) {
		return getAuthenticationPlugin(plugins).map(LisheaneAuthenticationPlugin::createAuthentication);
	}

	public static Optional<Action> getTenantCreator(List<LisheanePlugin> plugins) {
		return getAuthenticationPlugin(plugins).map(LisheaneAuthenticationPlugin::createTenantCreator);
	}

	private static Optional<LisheaneAuthenticationPlugin> getAuthenticationPlugin(List<LisheanePlugin> plugins) {
		return plugins.stream().filter(LisheaneAuthenticationPlugin.class::isInstance).map(LisheaneAuthenticationPlugin.class::cast).findFirst();
	}

}
