/*
 * Wraps each response body so that reading it reports progress. intercept swaps in a
 * ProgressResponseBody, whose source() wraps the real source once in a counting ForwardingSource.
 * Every read call on that source passes the running total and the content length to the listener.
 * Progress therefore follows the caller's consumption of the body, not the arrival of the
 * response.
 */
package ibc.mobile.itrip.workers;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * OkHttp interceptor that reports download progress: while the response body is read, the
 * listener gets the bytes read so far and the content length (-1 when the server gives none).
 */
public class ProgressInterceptor implements Interceptor {

    private final ProgressListener progressListener;

    public ProgressInterceptor(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        // The request goes on unchanged; only the response that comes back is wrapped.
        Response originalResponse = chain.proceed(chain.request());
        ResponseBody body = originalResponse.body();
        // A response without a body has nothing to count, so it is returned as it is.
        if (body == null) {
            return originalResponse;
        }
        return originalResponse.newBuilder()
                .body(new ProgressResponseBody(body, progressListener))
                .build();
    }

    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @NonNull
        @Override
        public BufferedSource source() {
            // Built once and then reused, so repeated source() calls share one counter; a fresh
            // wrap on each call would restart the count at zero.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(countingSource(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source countingSource(Source source) {
            return new ForwardingSource(source) {
                // Held by the anonymous source, so each response body keeps its own total.
                private long totalBytesRead = 0L;

                @Override
                public long read(@NonNull Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // -1 marks the end of the body
                    if (bytesRead != -1) {
                        totalBytesRead += bytesRead;
                    }
                    // Called on every read, including the final one that returns -1, so the
                    // listener sees the last total a second time at the end. For example, reads of
                    // 8192 and 1808 bytes from a 10000-byte body report 8192/10000, 10000/10000
                    // and then 10000/10000 again.
                    progressListener.onProgressUpdate(totalBytesRead, responseBody.contentLength());
                    return bytesRead;
                }
            };
        }
    }
}
