/*
 * Gson decodes the static record into these fields by their @SerializedName keys, and the
 * accessors simply read or write them with no checks or conversion. All fields are boxed or
 * strings, so any key the reply omits stays null. The ETA is split over four separate Integer
 * fields and the hull dimensions over four more; nothing here combines them, so a caller
 * assembling a date or a size must handle each part being null on its own.
 */
package ibc.mobile.itrip.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the static and voyage data of one vessel from the online AIS service
 * (AisPacket "ais_static"). draught arrives as a string.
 */
public class AisStatic {

	@SerializedName("mmsi")
	@Expose
	private Integer mmsi;
	/**
	 * imo_num is its own key, independent of mmsi; either may be null without the other.
	 */
	@SerializedName("imo_num")
	@Expose
	private Integer imoNum;
	@SerializedName("callsign")
	@Expose
	private String callsign;
	@SerializedName("name")
	@Expose
	private String name;
	@SerializedName("ship_type")
	@Expose
	private Integer shipType;
	/**
	 * The four to_ fields are separate Integers; a caller adding them, for instance bow plus
	 * stern, must check each for null first, since one missing key makes that sum throw on
	 * unboxing.
	 */
	@SerializedName("to_bow")
	@Expose
	private Integer toBow;
	@SerializedName("to_port")
	@Expose
	private Integer toPort;
	@SerializedName("to_starboard")
	@Expose
	private Integer toStarboard;
	@SerializedName("to_stern")
	@Expose
	private Integer toStern;
	@SerializedName("fix_type")
	@Expose
	private Integer fixType;
	/**
	 * Month, day, hour and minute of the ETA arrive as four keys with no year and no range check
	 * here.
	 */
	@SerializedName("eta_month")
	@Expose
	private Integer etaMonth;
	@SerializedName("eta_day")
	@Expose
	private Integer etaDay;
	@SerializedName("eta_hour")
	@Expose
	private Integer etaHour;
	@SerializedName("eta_minute")
	@Expose
	private Integer etaMinute;
	/**
	 * Returned exactly as received, so any numeric use needs a parse at the caller.
	 */
	@SerializedName("draught")
	@Expose
	private String draught;
	@SerializedName("destination")
	@Expose
	private String destination;

	public Integer getMmsi() {
		return mmsi;
	}

	public void setMmsi(Integer mmsi) {
		this.mmsi = mmsi;
	}

	public Integer getImoNum() {
		return imoNum;
	}

	public void setImoNum(Integer imoNum) {
		this.imoNum = imoNum;
	}

	public String getCallsign() {
		return callsign;
	}

	public void setCallsign(String callsign) {
		this.callsign = callsign;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getShipType() {
		return shipType;
	}

	public void setShipType(Integer shipType) {
		this.shipType = shipType;
	}

	public Integer getToBow() {
		return toBow;
	}

	public void setToBow(Integer toBow) {
		this.toBow = toBow;
	}

	public Integer getToPort() {
		return toPort;
	}

	public void setToPort(Integer toPort) {
		this.toPort = toPort;
	}

	public Integer getToStarboard() {
		return toStarboard;
	}

	public void setToStarboard(Integer toStarboard) {
		this.toStarboard = toStarboard;
	}

	public Integer getToStern() {
		return toStern;
	}

	public void setToStern(Integer toStern) {
		this.toStern = toStern;
	}

	public Integer getFixType() {
		return fixType;
	}

	public void setFixType(Integer fixType) {
		this.fixType = fixType;
	}

	public Integer getEtaMonth() {
		return etaMonth;
	}

	public void setEtaMonth(Integer etaMonth) {
		this.etaMonth = etaMonth;
	}

	public Integer getEtaDay() {
		return etaDay;
	}

	public void setEtaDay(Integer etaDay) {
		this.etaDay = etaDay;
	}

	public Integer getEtaHour() {
		return etaHour;
	}

	public void setEtaHour(Integer etaHour) {
		this.etaHour = etaHour;
	}

	public Integer getEtaMinute() {
		return etaMinute;
	}

	public void setEtaMinute(Integer etaMinute) {
		this.etaMinute = etaMinute;
	}

	public String getDraught() {
		return draught;
	}

	public void setDraught(String draught) {
		this.draught = draught;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

}
