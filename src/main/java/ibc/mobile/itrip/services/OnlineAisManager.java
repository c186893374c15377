/*
 * Polls a remote AIS web service for vessels around the listener's current position and hands each
 * returned position and static record to the listener. The constructor starts a private handler
 * thread and begins polling at once. Each poll schedules the next only when its own call succeeds,
 * gets an error response or fails, so requests never overlap and the cycle continues after errors.
 * stop() breaks the cycle by removing the pending poll and clearing the handler that later
 * callbacks would repost to.
 */
package ibc.mobile.itrip.services;

import android.os.Handler;
import android.os.HandlerThread;

import ibc.mobile.itrip.Interfaces.AisService;
import ibc.mobile.itrip.pojo.AisPacket;
import ibc.mobile.itrip.pojo.AisPosition;
import ibc.mobile.itrip.pojo.AisStatic;
import ibc.mobile.itrip.utils.ServerUrl;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class OnlineAisManager {

    public static final String BASE_URL = "https://ais.example";
    /**
     * Delay in milliseconds, counted from when a response or failure arrives rather than from when
     * the request was sent, so the real period is 10 s plus the request time.
     */
    private static final int CONN_AIS_INTERVAL = 10000;
    private Runnable onlineRunnable;
    private Retrofit retrofit;

    private AisService aisService;

    public OnlineAisListener mCallback;

    private volatile HandlerThread onlineHandlerThread;
    private Handler onlineHandler;

    /**
     * The listener must also be a LocationService, because each poll casts it to read the latitude
     * and longitude; any other implementation fails with a ClassCastException on the first poll.
     */
    public OnlineAisManager(OnlineAisListener listener) {

        mCallback = listener;
        onlineHandlerThread = new HandlerThread("OnlineAisManager.onlineHandlerThread");
        onlineHandlerThread.start();
        onlineHandler = new Handler(onlineHandlerThread.getLooper());

        retrofit = new Retrofit.Builder().baseUrl(ServerUrl.of(BASE_URL))
                .addConverterFactory(GsonConverterFactory.create()).build();

        aisService = retrofit.create(AisService.class);

        start();

    }

    private void start() {

        onlineRunnable = new Runnable() {

            @Override
            public void run() {
                System.out.println("BUSCANDO SIN FALLAS");

                // Coordinates are read again on every poll, so each query follows the device's
                // latest position rather than the one at construction.
                Call<AisPacket> reportCall = aisService.getAisPacket(((LocationService) mCallback).getLatitude(), ((LocationService) mCallback).getLongitude());

                // enqueue returns at once, and the callbacks below run later; rescheduling from
                // inside them keeps only one request in flight.
                reportCall.enqueue(new Callback<AisPacket>() {
                    @Override
                    public void onResponse(Call<AisPacket> call, Response<AisPacket> response) {
                        if (response.isSuccessful()) {
                            AisPacket aisPacket = response.body();

                            System.out.println(aisPacket.toString());

                            // Either list may be absent from a successful body, so each is checked
                            // before it is iterated.
                            if (aisPacket.getAisPosition() != null) {
                                for (AisPosition aisPosition : aisPacket.getAisPosition()) {
                                    if (mCallback != null)
                                        mCallback.onPositionReceived(aisPosition);
                                }
                            }

                            if (aisPacket.getAisStatic() != null) {
                                for (AisStatic aisStatic : aisPacket.getAisStatic()) {
                                    if (mCallback != null)
                                        mCallback.onStaticReceived(aisStatic);
                                }
                            }

                        } else {
                            System.out.println("FALLA EN LA RESPUESTA");
                        }

                        // The null check matters when stop() runs while a call is in flight:
                        // stop() has cleared the handler, so the late callback schedules nothing
                        // and polling ends.
                        if (onlineHandler != null)
                            onlineHandler.postDelayed(onlineRunnable, CONN_AIS_INTERVAL);
                    }

                    @Override
                    public void onFailure(Call<AisPacket> call, Throwable t) {
                        System.out.println("FALLA EN LA LLAMADA");

                        if (onlineHandler != null)
                            onlineHandler.postDelayed(onlineRunnable, CONN_AIS_INTERVAL);
                    }
                });

            }
        };
        onlineHandler.post(onlineRunnable);

    }

    /**
     * Order matters: the queued poll is removed before the handler reference is dropped, and
     * clearing mCallback makes any response still arriving skip delivery.
     */
    public void stop() {
        if (onlineHandler != null && onlineRunnable != null)
            onlineHandler.removeCallbacks(onlineRunnable);

        onlineHandler = null;
        onlineRunnable = null;
        if (onlineHandlerThread != null)
            onlineHandlerThread.quit();
        retrofit = null;
        mCallback = null;
    }

    public interface OnlineAisListener {
        public void onPositionReceived(AisPosition aisPosition);

        public void onStaticReceived(AisStatic aisStatic);
    }


}
