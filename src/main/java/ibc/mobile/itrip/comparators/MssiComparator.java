package ibc.mobile.itrip.comparators;

import ibc.mobile.itrip.models.AisVesselModel;

import java.util.Comparator;

/**
 * Comparator for sorting by MMSI (String).
 * Vessels without MMSI are placed at the end of the list.
 */
public class MssiComparator implements Comparator<AisVesselModel> {

	/**
	 * Ascending by the natural ordering of mmsi. A vessel with a null mmsi sorts after one that
	 * has a value.
	 */
	@Override
	public int compare(AisVesselModel vessel1, AisVesselModel vessel2) {
		// Make Arrays.sort use the legacy merge sort instead of TimSort
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

		if (vessel1.mmsi == null){
			return vessel2.mmsi == null ? 0 : 1;
		}else if (vessel2.mmsi == null){
			return -1;
		}else {
			return (vessel1.mmsi.compareTo(vessel2.mmsi));
		}
	}
}
