/*
 * Callback contract for reporting an uploaded amount against a total.
 */
package ibc.mobile.itrip.workers;

public interface ProgressListener {
    void onProgressUpdate(long uploaded, long total);
}
