/*
 * Pairs an AisVesselModel with a MapAction value of UPDATE or REMOVE, so one object carries both
 * the vessel and what to do with it; both fields can be replaced through setters after
 * construction.
 */
package ibc.mobile.itrip.models;

public class AisMapAction {

	private MapAction mapAction;
	private AisVesselModel vesselModel;

	public AisMapAction(MapAction mapAction, AisVesselModel vesselModel) {
		this.mapAction = mapAction;
		this.vesselModel = vesselModel;
	}


	public MapAction getMapAction() {
		return mapAction;
	}


	public void setMapAction(MapAction mapAction) {
		this.mapAction = mapAction;
	}


	public AisVesselModel getVesselModel() {
		return vesselModel;
	}


	public void setVesselModel(AisVesselModel vesselModel) {
		this.vesselModel = vesselModel;
	}

	public enum MapAction {
		UPDATE, REMOVE
	}
	
}
