package lib.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Lets Glide fetch address strings through OkHttp calls that the listener makes (so the app's
 * client and its progress reporting are used).
 */
public class OkhttpModelLoader implements StreamModelLoader<String> {

    private final Listener mListener;

    public OkhttpModelLoader(Listener listener) {
        mListener = listener;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(final String model, int width, int height) {
        return new DataFetcher<InputStream>() {
            private Call mCall;
            private ResponseBody mBody;

            @Override
            public InputStream loadData(Priority priority) throws Exception {
                mCall = mListener.getCall(model);
                Response response = mCall.execute();
                mBody = response.body();
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " " + model);
                }
                return mBody.byteStream();
            }

            @Override
            public void cleanup() {
                if (mBody != null) {
                    mBody.close();
                }
            }

            @Override
            public String getId() {
                return model;
            }

            @Override
            public void cancel() {
                if (mCall != null) {
                    mCall.cancel();
                }
            }
        };
    }

    public interface Listener {
        /**
         * A call, not yet run, that downloads url.
         */
        Call getCall(String url);
    }
}
