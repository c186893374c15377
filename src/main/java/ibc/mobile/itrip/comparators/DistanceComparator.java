/*
 * Orders AIS vessels by ascending distanceTo, treating a null or NaN distance as missing and
 * placing it after every vessel that has a usable distance.
 */
package ibc.mobile.itrip.comparators;

import ibc.mobile.itrip.models.AisVesselModel;

import java.util.Comparator;

/**
 * Comparator for sorting by distanceTo of AIS vessel (Double).
 */
public class DistanceComparator implements Comparator<AisVesselModel> {

	@Override
	public int compare(AisVesselModel vessel1, AisVesselModel vessel2) {
		if (vessel1.distanceTo!=null && !vessel1.distanceTo.isNaN()){
			if (vessel2.distanceTo!=null && !vessel2.distanceTo.isNaN()){
				return vessel1.distanceTo.compareTo(vessel2.distanceTo);
			}else{
				return -1;
			}				
		}else{
			// Two missing distances compare equal, so a stable sort keeps them in their incoming
			// order.
			return (vessel2.distanceTo!=null && !vessel2.distanceTo.isNaN()) ? 1 : 0;
		}
	}
}
