/*
 * Gson mapping of one downloadable map file as the server lists it: file details, a title, a
 * description and a state code, plus two local flags. The flags carry no JSON annotations. Gson
 * builds this class through its implicit no-argument constructor, so their false initializers hold
 * when the JSON lacks them. The is... getters return boxed Booleans.
 */
package ibc.mobile.itrip.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServerMapfile {

	@SerializedName("basename")
	@Expose
	private String basename;

	@SerializedName("size")
	@Expose
	private Integer size;
	@SerializedName("modified")
	@Expose
	private Long modified;
	@SerializedName("weburl")
	@Expose
	private String weburl;

	/**
	 * Local selection and download flags. A Gson instance that serializes all fields, as
	 * ServerMapfiles.toString does, still writes them.
	 */
	private Boolean checked = false;
	private Boolean downloading = false;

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

	@SerializedName("mapfile")
	@Expose
	private String mapfile;

	public String getMapfile() {
		return mapfile;
	}

	public void setMapfile(String mapfile) {
		this.mapfile = mapfile;
	}

	@SerializedName("title")
	@Expose
	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@SerializedName("desc")
	@Expose
	private String desc;
	@SerializedName("state")
	@Expose
	private Integer state;

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public Boolean isDownloading() {
		return downloading;
	}

	public void setDownloading(Boolean downloading) {
		this.downloading = downloading;
	}

	public Boolean isChecked() {
		return checked;
	}

	public void setChecked(Boolean checked) {
		this.checked = checked;
	}
}
