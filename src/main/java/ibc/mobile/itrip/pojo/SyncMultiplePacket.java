/*
 * Gson mapping of a sync response: a success flag, a message and, under "sync_pois", the list of
 * SyncPoi pairs that link local ids to synced ids. The boxed success flag is null when its key is
 * missing.
 */
package ibc.mobile.itrip.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SyncMultiplePacket {

	@SerializedName("success")
	@Expose
	private Boolean success;

	@SerializedName("message")
	@Expose
	private String message;

	@SerializedName("sync_pois")
	@Expose
	private List<SyncPoi> syncPois = null;

	public Boolean getSuccess() {
		return success;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}


	public List<SyncPoi> getSyncPois() {
		return syncPois;
	}

	public void setSyncPois(List<SyncPoi> syncPois) {
		this.syncPois = syncPois;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
