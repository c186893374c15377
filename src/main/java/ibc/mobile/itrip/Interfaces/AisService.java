/*
 * Retrofit calls that fetch an AIS packet; the coordinates are optional, and Retrofit leaves out
 * either one passed as null.
 */
package ibc.mobile.itrip.Interfaces;

import ibc.mobile.itrip.pojo.AisPacket;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AisService {

    @GET("/rest/ais")
    Call<AisPacket> getAisPacket();

    @GET("/rest/ais")
    Call<AisPacket> getAisPacket(@Query("latitude") Double latitude, @Query("longitude") Double longitude);

}
