/*
 * Holds the id, URL, tenant name and user for one tango server connection.
 */
package lish.tango;

import org.minimalj.model.annotation.NotEmpty;

public class TangoServer {

	public Integer id;

	@NotEmpty
	public String url;

	@NotEmpty
	public String tenantName;

	public String user;

}
