package ibc.mobile.itrip.comparators;

import ibc.mobile.itrip.models.AisVesselModel;

import java.util.Comparator;

/**
 * Comparator for sorting by time to Closest Point of Approach of AIS vessel (Double).
 */
public class CPATimeComparator implements Comparator<AisVesselModel> {
	public static final Double LAST_WORD = 99999999999999.0;
	
	/**
	 * Vessels with a null or NaN cpaTime sort after vessels that have one; the rest are ordered
	 * ascending, so the soonest closest approach comes first.
	 */
	@Override
	public int compare(AisVesselModel vessel1, AisVesselModel vessel2) {
		// Make Arrays.sort use the legacy merge sort instead of TimSort
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

		if (vessel1.cpaTime!=null && !vessel1.cpaTime.isNaN()){
			if (vessel2.cpaTime!=null && !vessel2.cpaTime.isNaN()){
				return (vessel1.cpaTime.compareTo(vessel2.cpaTime));
			}else{
				return -1;
			}				
		}else{
			return (vessel2.cpaTime!=null && !vessel2.cpaTime.isNaN()) ? 1 : 0;
		}
	}

}
