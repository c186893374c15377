/*
 * Snapshot of a total count, a line count and an initialized flag, read through getters. The
 * constructor always replaces the field defaults, even with null arguments.
 */
package ibc.mobile.itrip.models;

public class AisSeekBarModel {

	Integer totalCount = 0;
	Integer lineCount = 0;
	Boolean initialized = false;
	
	public AisSeekBarModel(Integer totalCount, Integer lineCount, Boolean initialized) {
		this.totalCount = totalCount;
		this.lineCount = lineCount;
		this.initialized = initialized;
	}
	
	public Integer getTotalCount() {
		return totalCount;
	}
	
	public Integer getLineCount() {
		return lineCount;
	}
	public Boolean getInitialized() {
		return initialized;
	}

}
