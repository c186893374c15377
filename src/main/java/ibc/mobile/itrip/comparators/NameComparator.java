package ibc.mobile.itrip.comparators;

import ibc.mobile.itrip.models.AisVesselModel;

import java.util.Comparator;

/**
 * Comparator for sorting by Name of AIS vessel (String)
 * Vessels without name (empty string) are placed at the end of the list (LAST_WORD).
 */
public class NameComparator implements Comparator<AisVesselModel> {
	/**
	 * Blank names are replaced by this value, so any real name that compares above it with
	 * String.compareTo would sort after the unnamed vessels.
	 */
	public static final String LAST_WORD = "ZZZZZZZZZZZZZZ";

	/**
	 * vessel_name must not be null because trim is called on it. Non-blank names are trimmed and
	 * compared case-sensitively.
	 */
	@Override
	public int compare(AisVesselModel vessel1, AisVesselModel vessel2) {
		// Make Arrays.sort use the legacy merge sort instead of TimSort
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

		String word1, word2;		
		if (vessel1.vessel_name.trim().equals("")){
			word1 = LAST_WORD;
		}else{
			word1 = vessel1.vessel_name.trim();
		}
		if (vessel2.vessel_name.trim().equals("")){
			word2 = LAST_WORD;
		}else{
			word2 = vessel2.vessel_name.trim();
		}	
		int result = word1.compareTo(word2); 
		return result;
	}
}
