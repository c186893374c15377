/*
 * Declares the map, POI, track and route calls made through Retrofit, each returning a Call that
 * the caller has to run. Searches and deletes send GET query parameters. Uploads send multipart
 * bodies carrying the file plus text parts, and downloadFile returns the raw body of a file path
 * on the server. Retrofit leaves out any query parameter passed as null.
 */
package ibc.mobile.itrip.Interfaces;

import ibc.mobile.itrip.SyncPacket;
import ibc.mobile.itrip.pojo.CloudPoi;
import ibc.mobile.itrip.pojo.CloudTrack;
import ibc.mobile.itrip.pojo.RouteFile;
import ibc.mobile.itrip.pojo.ServerMapfiles;
import ibc.mobile.itrip.pojo.SyncMultiplePacket;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MapRestApi {

    String BASE_URL = "https://maps.example";

    @GET("/api/mapfiles")
    Call<ServerMapfiles> getMapfiles();

    @GET("/api/mapfiles38")
    Call<ServerMapfiles> getMapfiles38();

    @GET("/api/pois")
    Call<List<CloudPoi>> searchCloudPois(@Query("email") String email, @Query("pattern") String pattern, @Query("scope") int scope);

    /**
     * This is the only relative path here, so it resolves under the base URL's path rather than
     * the host root. The headers only label the body, so the caller must gzip the JSON before
     * passing it in.
     */
    @POST("api/send-pois")
    @Headers({"Content-Encoding: gzip", "Content-Type: application/json"})
    Call<SyncMultiplePacket> sendPois(@Body RequestBody body);

    @GET("/routes/files")
    Call<List<RouteFile>> getRoutes(@Query("email") String email);

    @GET("/routes/files-test")
    Call<List<RouteFile>> getRoutesTest(@Query("email") String email);

    @GET("/api/delete-poi")
    Call<Boolean> deletePoi(@Query("id") Integer pk);

    @Multipart
    @POST("/routes/upload")
    Call<SyncPacket> uploadRoute(@Part MultipartBody.Part file, @Part("email") RequestBody email);

    @Multipart
    @POST("/api/upload-track")
    Call<SyncPacket> uploadTrack(@Part MultipartBody.Part file, @Part("name") RequestBody name, @Part("email") RequestBody email,
                                 @Part("stamp") RequestBody stamp, @Part("length") RequestBody length, @Part("scope") RequestBody scope,
                                 @Part("backup_id") RequestBody backup_id, @Part("color") RequestBody color);

    @GET("/{filename}")
    Call<ResponseBody> downloadFile(@Path("filename") String filename);

    @GET("/api/delete-track")
    Call<Boolean> deleteTrack(@Query("id") Integer id);

    @GET("/api/trackfiles")
    Call<List<CloudTrack>> searchCloudTracks(@Query("email") String email, @Query("pattern") String pattern, @Query("scope") int scope);

}
