package ibc.mobile.itrip.pojo;

/**
 * A named point found in the nautical POI map, as listed by the search spinner. Coordinates are
 * kept as the strings they were read as; an entry with empty coordinates is only a label.
 */
public class ITripPoi {

	private String seamark;
	private String name;
	private String latitude;
	private String longitude;

	public ITripPoi(String name, String latitude, String longitude) {
		this("", name, latitude, longitude);
	}

	public ITripPoi(String seamark, String name, String latitude, String longitude) {
		this.seamark = seamark;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getSeamark() {
		return seamark;
	}

	public void setSeamark(String seamark) {
		this.seamark = seamark;
	}

	public String getName() {
		return name;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	/**
	 * Text shown by the spinner.
	 */
	@Override
	public String toString() {
		return name;
	}

}
