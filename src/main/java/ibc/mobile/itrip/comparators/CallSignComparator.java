package ibc.mobile.itrip.comparators;

import ibc.mobile.itrip.models.AisVesselModel;

import java.util.Comparator;

/**
 * Comparator for sorting by Call Sign of AIS vessel (String)
 * Vessels without Call Sign (empty string) are placed at the end of the list (LAST_WORD).
 */
public class CallSignComparator implements Comparator<AisVesselModel> {
	/**
	 * Blank call signs are replaced by this value, so any real call sign that compares above it
	 * with String.compareTo would sort after the blank ones.
	 */
	public static final String LAST_WORD = "ZZZZZZZZZZZZZZ";

	/**
	 * call_sign must not be null because trim is called on it. Non-blank values are trimmed and
	 * compared case-sensitively.
	 */
	@Override
	public int compare(AisVesselModel vessel1, AisVesselModel vessel2) {
		// Make Arrays.sort use the legacy merge sort instead of TimSort
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

		String word1, word2;		
		if (vessel1.call_sign.trim().equals("")){
			word1 = LAST_WORD;
		}else{
			word1 = vessel1.call_sign.trim();
		}
		if (vessel2.call_sign.trim().equals("")){
			word2 = LAST_WORD;
		}else{
			word2 = vessel2.call_sign.trim();
		}	
		int result = word1.compareTo(word2); 
		return result;
	}

}
