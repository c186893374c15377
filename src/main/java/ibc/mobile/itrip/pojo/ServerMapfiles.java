/*
 * Gson mapping of the server's map file list under "server_mapfiles"; toString renders the object
 * back to JSON.
 */
package ibc.mobile.itrip.pojo;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerMapfiles {

	@SerializedName("server_mapfiles")
	@Expose
	private List<ServerMapfile> serverMapfiles = null;

	public List<ServerMapfile> getServerMapfiles() {
		return serverMapfiles;
	}

	public void setServerMapfiles(List<ServerMapfile> serverMapfiles) {
		this.serverMapfiles = serverMapfiles;
	}

	@Override
	public String toString() {
		// A default Gson omits a null list and writes every non-transient field of each entry,
		// local flags included.
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
