/*
 * Gson turns this profile into JSON and back under the @SerializedName keys; the constructor takes
 * email, name and avatar, and groups starts as an empty list.
 */
package ibc.mobile.itrip.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile of the validated user, stored as JSON in the profile preferences.
 */
public class ProfileModel {

	@SerializedName("email")
	@Expose
	private String email;
	@SerializedName("name")
	@Expose
	private String name;
	@SerializedName("avatar")
	@Expose
	private String avatar;
	/**
	 * setGroups replaces the list reference itself, so a null passed in is stored as is.
	 */
	@SerializedName("groups")
	@Expose
	private List<Group> groups = new ArrayList<>();

	public ProfileModel(String email, String name, String avatar) {
		this.email = email;
		this.name = name;
		this.avatar = avatar;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	/**
	 * Returns the live list, so adding to it changes this profile.
	 */
	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}

}
