package ibc.mobile.itrip.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the app version published on the server. The name has the form "a_b_c".
 */
public class RemoteVersion {

	@SerializedName("version_name")
	@Expose
	private String versionName;

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

}
