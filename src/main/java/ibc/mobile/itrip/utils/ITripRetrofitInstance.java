/*
 * Lazily builds one shared Retrofit client and hands out an ITripRestApi proxy from it. The client
 * uses short timeouts and no automatic retry on connection failure.
 */
package ibc.mobile.itrip.utils;

import ibc.mobile.itrip.Interfaces.ITripRestApi;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ITripRetrofitInstance {

    private static Retrofit retrofit = null;

    public static ITripRestApi getApiService() {
        if (retrofit == null) {
            // The 6 s call timeout bounds the whole call, including its connect, write and read
            // steps. With retry disabled, a failed connection surfaces at once instead of being
            // attempted again.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .callTimeout(6, TimeUnit.SECONDS)
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(3, TimeUnit.SECONDS)
                    .writeTimeout(3, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(ServerUrl.of("https://gis.navapp.example"))
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        // Only the Retrofit instance is cached; each call creates a new proxy from it.
        return retrofit.create(ITripRestApi.class);
    }

}
