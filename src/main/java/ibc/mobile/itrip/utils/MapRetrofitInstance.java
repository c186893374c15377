/*
 * Lazily builds one shared Retrofit with Gson conversion and returns a new MapRestApi proxy on
 * every call.
 */
package ibc.mobile.itrip.utils;

import ibc.mobile.itrip.Interfaces.MapRestApi;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MapRetrofitInstance {

    private static Retrofit retrofit = null;

    public static MapRestApi getApiService() {
        if (retrofit == null) {
            // No client is set, so Retrofit's default HTTP client and its default timeouts apply.
            retrofit = new Retrofit.Builder()
                    .baseUrl(ServerUrl.of("https://gis.navapp.example"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit.create(MapRestApi.class);
    }

}
