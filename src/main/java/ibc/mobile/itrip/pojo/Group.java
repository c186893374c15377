/*
 * Gson mapping of a group with an id, a name under "grupo", and a description and avatar typed as
 * Object. An Object field takes whatever JSON value appears, so callers must check its runtime
 * type.
 */
package ibc.mobile.itrip.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Group {

	@SerializedName("_id")
	@Expose
	private Integer id;
	@SerializedName("grupo")
	@Expose
	private String grupo;
	@SerializedName("descripcion")
	@Expose
	private Object descripcion;
	@SerializedName("avatar")
	@Expose
	private Object avatar;

	/**
	 * Sets only the name and avatar; the id and description stay null until they are set or read
	 * from JSON.
	 */
	public Group(String grupo, String avatar) {
		this.grupo = grupo;
		this.avatar = avatar;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getGrupo() {
		return grupo;
	}

	public void setGrupo(String grupo) {
		this.grupo = grupo;
	}

	public Object getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(Object descripcion) {
		this.descripcion = descripcion;
	}

	public Object getAvatar() {
		return avatar;
	}

	public void setAvatar(Object avatar) {
		this.avatar = avatar;
	}

}
