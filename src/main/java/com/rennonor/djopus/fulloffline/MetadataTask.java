package com.rennonor.djopus.fulloffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's figures on the stats page at its server's root,
 * scheme://host:port/7.html. The listener is called on the main thread, and not at all once the
 * task is cancelled.
 */
public class MetadataTask extends TrackInfoTask<String, TrackMetadata> {
    public interface Listener {
        void onMetadata(TrackMetadata metadata);

        /**
         * errorCode -1: the server answered with a page that is not a stats page, passed as html;
         * -3: no answer or a failed request, html is then the stream uri. Unless overridden, the
         * lookup ends with onMetadata(TrackMetadata.empty()).
         */
        default void onError(String html, int errorCode) {
            onMetadata(TrackMetadata.empty());
        }
    }

    private final Listener listener;
    // Set by doInBackground for onPostExecute when the lookup fails.
    private String errorHtml;
    private int errorCode;

    public MetadataTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(final String... uris) {
        String html;
        try {
            URL stream = new URL(uris[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers answer browsers with the HTML page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                html = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorHtml = uris[0];
            errorCode = -3;
            return null;
        }
        TrackMetadata metadata = TrackMetadata.parse(html);
        if (metadata == null) {
            errorHtml = html;
            errorCode = -1;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(final TrackMetadata metadata) {
        if (metadata != null) {
            listener.onMetadata(metadata);
        } else {
            listener.onError(errorHtml, errorCode);
        }
    }
}
