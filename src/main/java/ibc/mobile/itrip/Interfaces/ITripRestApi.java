/*
 * Declares the account and app-info calls made through Retrofit, each returning a Call that the
 * caller has to run. Sign-in posts device details as form fields with bracketed nested names.
 * delAndAuth targets the same endpoint as auth with one extra field, and because Retrofit drops
 * null form values, a null del sends the same request as auth. Registration also posts a form,
 * while the email change, version check and web login send GET query parameters. Every path starts
 * with a slash, so it resolves from the host root of the base URL.
 */
package ibc.mobile.itrip.Interfaces;

import ibc.mobile.itrip.pojo.AuthPacket;
import ibc.mobile.itrip.pojo.RemoteVersion;
import ibc.mobile.itrip.pojo.ResultPacket;
import ibc.mobile.itrip.pojo.WebLogin;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ITripRestApi {

    /**
     * Host that these paths are meant to be resolved against.
     */
    String BASE_URL = "https://maps.example";

    @GET("/app/version")
    Call<RemoteVersion> currentAppVersion();

    @FormUrlEncoded
    @POST("/usuarios/auth")
    Call<AuthPacket> auth(@Field("Dispositivo[Dispositivos][email]") String email,
                          @Field("avatar") String hola,
                          @Field("Dispositivo[Dispositivos][serial]") String serial,
                          @Field("Dispositivo[Dispositivos][manufacturer]") String manufacturer,
                          @Field("Dispositivo[Dispositivos][model]") String model,
                          @Field("Dispositivo[Dispositivos][android]") String android,
                          @Field("Dispositivo[Dispositivos][itrip_version]") String itrip_version);

    @FormUrlEncoded
    @POST("/usuarios/auth")
    Call<AuthPacket> delAndAuth(@Field("Dispositivo[Dispositivos][email]") String email,
                          @Field("avatar") String hola,
                          @Field("Dispositivo[Dispositivos][serial]") String serial,
                          @Field("Dispositivo[Dispositivos][manufacturer]") String manufacturer,
                          @Field("Dispositivo[Dispositivos][model]") String model,
                          @Field("Dispositivo[Dispositivos][android]") String android,
                          @Field("Dispositivo[Dispositivos][itrip_version]") String itrip_version,
                          @Field("del") String del);

    @FormUrlEncoded
    @POST("/usuarios/register")
    Call<ResultPacket> register(@Field("Usuario[AdmUsuarios][email]") String email,
                          @Field("Usuario[AdmUsuarios][name]") String name,
                          @Field("Usuario[AdmUsuarios][telefono]") String phone);

    @GET("/usuarios/change-email")
    Call<ResultPacket> changeEmail(@Query("email") String email, @Query("nombre") String name, @Query("telefono") String phone);

    @GET("/site/qr-login")
    Call<WebLogin> webLogin(@Query("email") String email, @Query("token") String token);

}
