package ibc.mobile.itrip.comparators;

import ibc.mobile.itrip.models.AisVesselModel;

import java.util.Comparator;

/**
 * Comparator for sorting by distance to the Closest Point of Approach of AIS vessel (Double).
 */
public class CPADistanceComparator implements Comparator<AisVesselModel> {

	/**
	 * Vessels with a null or NaN cpaDistance sort after vessels that have one; the rest are
	 * ordered ascending with Double.compareTo.
	 */
	@Override
	public int compare(AisVesselModel vessel1, AisVesselModel vessel2) {
		// Make Arrays.sort use the legacy merge sort instead of TimSort
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		if (vessel1.cpaDistance!=null && !vessel1.cpaDistance.isNaN()){
			if (vessel2.cpaDistance!=null && !vessel2.cpaDistance.isNaN()){
				return vessel1.cpaDistance.compareTo(vessel2.cpaDistance);
			}else{
				return -1;
			}				
		}else{
			return (vessel2.cpaDistance!=null && !vessel2.cpaDistance.isNaN()) ? 1 : 0;
		}
	}

}
