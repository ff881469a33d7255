// Stand-in for the maker's com.pf.common.network DownloadCompleteReport (the one home of the
// report callers imported from several packages): the file a finished download wrote.
package com.pf.common.network.report;

import com.pf.common.network.DownloadKey;

import java.io.File;
import java.net.URI;

public final class DownloadCompleteReport {
    private final DownloadKey key;
    private final URI uri;
    private final File file;

    public DownloadCompleteReport(DownloadKey key, URI uri, File file) {
        this.key = key;
        this.uri = uri;
        this.file = file;
    }

    public DownloadKey getKey() {
        return key;
    }

    public URI getUri() {
        return uri;
    }

    public File getFile() {
        return file;
    }
}
