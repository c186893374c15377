/*
 * Gson fills one RouteFile per listed file from the keys named in @SerializedName; the accessors
 * only read and write the fields, and any key missing from the listing leaves its boxed field
 * null.
 */
package ibc.mobile.itrip.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a route set file listed by the server.
 */
public class RouteFile {

	@SerializedName("basename")
	@Expose
	private String basename;
	/**
	 * size and modified are null, not zero, when absent, so compare or unbox them only after a
	 * null check.
	 */
	@SerializedName("size")
	@Expose
	private Integer size;
	@SerializedName("modified")
	@Expose
	private Long modified;
	@SerializedName("weburl")
	@Expose
	private String weburl;
	@SerializedName("set_name")
	@Expose
	private String setName;

	public String getBasename() {
		return basename;
	}

	public void setBasename(String basename) {
		this.basename = basename;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public Long getModified() {
		return modified;
	}

	public void setModified(Long modified) {
		this.modified = modified;
	}

	public String getWeburl() {
		return weburl;
	}

	public void setWeburl(String weburl) {
		this.weburl = weburl;
	}

	public String getSetName() {
		return setName;
	}

	public void setSetName(String setName) {
		this.setName = setName;
	}

}
