/*
 * Public, mutable pair of a color string and an icon string.
 */
package ibc.mobile.itrip.models;

public class VesselStyle {
	public String color;
	public String icon;
	public VesselStyle(String col, String ico) {
		color = col;
		icon = ico;
	}
}
