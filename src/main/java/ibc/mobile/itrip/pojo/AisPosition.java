/*
 * Gson fills this object by reflection, matching each JSON key named in a @SerializedName to its
 * field, so renaming a Java field is harmless but changing a key string breaks decoding. Every
 * field is an Integer or a String, so any key absent from the reply leaves its field null, and
 * each getter hands that null straight back without checks or conversion.
 */
package ibc.mobile.itrip.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one AIS position report from the online AIS service (AisPacket "ais_position").
 * Numbers that the receiver parses (rot, sog, cog, hdg, latitude, longitude) arrive as strings.
 */
public class AisPosition {

	/**
	 * Boxed Integer: a null here means the reply had no mmsi key, so unboxing it to int would
	 * throw NullPointerException.
	 */
	@SerializedName("mmsi")
	@Expose
	private Integer mmsi;
	@SerializedName("message_type")
	@Expose
	private Integer messageType;
	@SerializedName("nav_status")
	@Expose
	private Integer navStatus;
	/**
	 * Kept as the raw text of the reply; any parse to a number, and its NumberFormatException on
	 * bad text, happen wherever the getter is used.
	 */
	@SerializedName("rot")
	@Expose
	private String rot;
	@SerializedName("sog")
	@Expose
	private String sog;
	@SerializedName("accuracy")
	@Expose
	private Integer accuracy;
	/**
	 * Text as received; the reader converts it, as with rot.
	 */
	@SerializedName("latitude")
	@Expose
	private String latitude;
	@SerializedName("longitude")
	@Expose
	private String longitude;
	@SerializedName("cog")
	@Expose
	private String cog;
	@SerializedName("hdg")
	@Expose
	private String hdg;
	@SerializedName("timestamp")
	@Expose
	private Integer timestamp;
	@SerializedName("maneuver_indicator")
	@Expose
	private Integer maneuverIndicator;

	public Integer getMmsi() {
		return mmsi;
	}

	public void setMmsi(Integer mmsi) {
		this.mmsi = mmsi;
	}

	public Integer getMessageType() {
		return messageType;
	}

	public void setMessageType(Integer messageType) {
		this.messageType = messageType;
	}

	public Integer getNavStatus() {
		return navStatus;
	}

	public void setNavStatus(Integer navStatus) {
		this.navStatus = navStatus;
	}

	/**
	 * Returns the string untouched, possibly null or empty; this class never validates it.
	 */
	public String getRot() {
		return rot;
	}

	public void setRot(String rot) {
		this.rot = rot;
	}

	public String getSog() {
		return sog;
	}

	public void setSog(String sog) {
		this.sog = sog;
	}

	public Integer getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(Integer accuracy) {
		this.accuracy = accuracy;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getCog() {
		return cog;
	}

	public void setCog(String cog) {
		this.cog = cog;
	}

	public String getHdg() {
		return hdg;
	}

	public void setHdg(String hdg) {
		this.hdg = hdg;
	}

	public Integer getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Integer timestamp) {
		this.timestamp = timestamp;
	}

	public Integer getManeuverIndicator() {
		return maneuverIndicator;
	}

	public void setManeuverIndicator(Integer maneuverIndicator) {
		this.maneuverIndicator = maneuverIndicator;
	}

}
