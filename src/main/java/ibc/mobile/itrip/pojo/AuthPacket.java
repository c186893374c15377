package ibc.mobile.itrip.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the authentication reply. valid is 0 (not registered), 1 (valid), 2 (device
 * quota full; devices lists the registered devices), 3 (registration in process) or
 * 4 (suspended account).
 */
public class AuthPacket {

	@SerializedName("valid")
	@Expose
	private Integer valid;
	@SerializedName("user")
	@Expose
	private User user;
	@SerializedName("devices")
	@Expose
	private List<Device> devices = null;
	@SerializedName("groups")
	@Expose
	private List<Group> groups = null;

	public Integer getValid() {
		return valid;
	}

	public void setValid(Integer valid) {
		this.valid = valid;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public List<Device> getDevices() {
		return devices;
	}

	public void setDevices(List<Device> devices) {
		this.devices = devices;
	}

	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}

}
