/*
 * Gson mapping of a single pair that ties a local id, read from "local_id", to the id under
 * "sync_id"; either stays null when missing.
 */
package ibc.mobile.itrip.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SyncPoi {

	@SerializedName("local_id")
	@Expose
	private Integer localId;
	@SerializedName("sync_id")
	@Expose
	private Integer syncId;

	public Integer getLocalId() {
		return localId;
	}

	public void setLocalId(Integer localId) {
		this.localId = localId;
	}

	public Integer getSyncId() {
		return syncId;
	}

	public void setSyncId(Integer syncId) {
		this.syncId = syncId;
	}

}
