// Stand-in for the maker's ycl.livecore.model.network.downloader.task.DownloadTask: downloads one
// URL into a file over HTTP.
package ycl.livecore.model.network.downloader.task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.Callable;

public class DownloadTask implements Callable<File> {

    private final URI uri;
    private final File destination;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;

    public DownloadTask(URI uri, File destination, int connectTimeoutMillis, int readTimeoutMillis) {
        this.uri = uri;
        this.destination = destination;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    /** Downloads the file; an answer other than 200 fails. */
    @Override
    public File call() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return destination;
        } finally {
            connection.disconnect();
        }
    }
}
