/*
 * Gson fills these three String fields from the keys named in @SerializedName; a key missing from
 * the reply leaves its field null, and the accessors neither check nor convert.
 */
package ibc.mobile.itrip.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the user returned by the authentication service.
 */
public class User {

	@SerializedName("email")
	@Expose
	private String email;
	@SerializedName("nombre")
	@Expose
	private String nombre;
	@SerializedName("avatar")
	@Expose
	private String avatar;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	/**
	 * Returned as received, possibly null.
	 */
	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

}
