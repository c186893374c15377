/*
 * Gson mapping of one stored track's metadata: descriptive text, file details and flags. Every
 * field is a boxed type, so a key missing from the JSON leaves its field null rather than zero or
 * false. Unboxing such a value throws a NullPointerException, so callers must check it first.
 */
package ibc.mobile.itrip.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CloudTrack {

	@SerializedName("name")
	@Expose
	private String name;
	@SerializedName("stamp")
	@Expose
	private String stamp;
	@SerializedName("email")
	@Expose
	private String email;
	/**
	 * Read as a Double, so fractional values from the JSON are kept.
	 */
	@SerializedName("length")
	@Expose
	private Double length;
	@SerializedName("scope")
	@Expose
	private Integer scope;
	@SerializedName("basename")
	@Expose
	private String basename;
	@SerializedName("size")
	@Expose
	private Integer size;
	/**
	 * Held as a Long, so values beyond the int range survive.
	 */
	@SerializedName("modified")
	@Expose
	private Long modified;
	@SerializedName("weburl")
	@Expose
	private String weburl;
	/**
	 * Read from the snake_case key "backup_id"; every other key here matches its field name.
	 */
	@SerializedName("backup_id")
	@Expose
	private Integer backupId;
	@SerializedName("installed")
	@Expose
	private Boolean installed;

	public String getWeburl() {
		return weburl;
	}

	public void setWeburl(String weburl) {
		this.weburl = weburl;
	}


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

	public Integer getBackupId() {
		return backupId;
	}

	public void setBackupId(Integer backupId) {
		this.backupId = backupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getStamp() {
		return stamp;
	}

	public void setStamp(String stamp) {
		this.stamp = stamp;
	}

	public Double getLength() {
		return length;
	}

	public void setLength(Double length) {
		this.length = length;
	}

	public Integer getScope() {
		return scope;
	}

	public void setScope(Integer scope) {
		this.scope = scope;
	}

	public Boolean getInstalled() {
		return installed;
	}

	public void setInstalled(Boolean installed) {
		this.installed = installed;
	}

}
