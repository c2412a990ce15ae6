/*
 * Identifies a schema by number and version, and renders it as major.minor (for example "2.0")
 * without the schema number.
 */
package lish.backend.sync.vatdeclaration;

import org.minimalj.model.Rendering;

public interface EchSchemaVersion extends Rendering {

	public int getSchemaNumber();
	
	public int getVersion();
	
	public int getMinorVersion();

	@Override
	default CharSequence render() {
		return getVersion() + "." + getMinorVersion();
	}
	
}
