package ibc.mobile.itrip.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a device registered to the user, as listed by the authentication reply. The
 * serial identifies the device to deactivate.
 */
public class Device {

	@SerializedName("manufacturer")
	@Expose
	private String manufacturer;
	@SerializedName("model")
	@Expose
	private String model;
	@SerializedName("serial")
	@Expose
	private String serial;

	public Device(String manufacturer, String model, String serial) {
		this.manufacturer = manufacturer;
		this.model = model;
		this.serial = serial;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	/**
	 * Text shown by a spinner: manufacturer and model.
	 */
	@Override
	public String toString() {
		if (model == null || model.equals("")) {
			return manufacturer;
		}
		return manufacturer + " " + model;
	}

}
