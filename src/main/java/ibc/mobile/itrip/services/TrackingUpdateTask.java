/*
 * Holds eight values fixed at construction. When run, it passes them in the same order to
 * LocationService's _lambda$handleTrackingUpdate$20$ibc_mobile_itrip_services_LocationService
 * method, so that tracking update can be handed to a handler or executor as a Runnable and carried
 * out later.
 */
package ibc.mobile.itrip.services;

public final class TrackingUpdateTask implements Runnable {
    public final LocationService locationService;
    public final Integer firstInteger;
    public final Integer secondInteger;
    public final String text;
    public final int firstInt;
    public final double firstDouble;
    public final double secondDouble;
    public final int secondInt;

    public TrackingUpdateTask(LocationService locationService, Integer firstInteger, Integer secondInteger, String text, int firstInt, double firstDouble, double secondDouble, int secondInt) {
        this.locationService = locationService;
        this.firstInteger = firstInteger;
        this.secondInteger = secondInteger;
        this.text = text;
        this.firstInt = firstInt;
        this.firstDouble = firstDouble;
        this.secondDouble = secondDouble;
        this.secondInt = secondInt;
    }

    /**
     * Runs on whichever thread executes the task, which is not necessarily the thread that created
     * it.
     */
    @Override
    public final void run() {
        this.locationService._lambda$handleTrackingUpdate$20$ibc_mobile_itrip_services_LocationService(this.firstInteger, this.secondInteger, this.text, this.firstInt, this.firstDouble, this.secondDouble, this.secondInt);
    }
}
