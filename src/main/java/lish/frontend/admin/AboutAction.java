/*
 * Shows a message with the application name, its version when one is known, and a localized about
 * text.
 */
package lish.frontend.admin;

import org.minimalj.application.Application;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.util.resources.Resources;

public class AboutAction extends Action {
	@Override
	public void run() {
		// The version is the Implementation-Version manifest entry of the application class's
		// package. It is null when no manifest supplies one, and the version part is then left out
		// of the message.
		String version = Application.getInstance().getClass().getPackage().getImplementationVersion();
		Frontend.showMessage("Lisheane" + (version != null ? " Version " + version : "") + "\n\n" + Resources.getString("About.text"));
	}
}
