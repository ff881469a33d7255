package com.pf.common.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.download.DownloadEvent;
import com.pf.common.network.download.FileDownloadRequest;
import com.pf.common.network.report.DownloadCompleteReport;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Downloads a zip from a local HTTP server through FileDownloadRequest and unzips it. */
public class FileDownloadRequestTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    private byte[] zip;

    @Before
    public void startServer() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("look/index.txt"));
            out.write(new byte[64 * 1024]);
            out.write("end".getBytes(StandardCharsets.UTF_8));
        }
        zip = bytes.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/look.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(zip);
            }
        });
        server.createContext("/missing.zip", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    @Test
    public void downloadsWithProgressAndUnzips() throws Exception {
        NetworkTaskManager manager = new NetworkTaskManager(null);
        List<DownloadEvent> events = new CopyOnWriteArrayList<>();
        DownloadHandle handle = new FileDownloadRequest()
                .setUri(uri("/look.zip"))
                .setTargetFolder(temp.getRoot())
                .setKey(DownloadKey.Guid.of("look"))
                .submit(manager);

        DownloadCompleteReport report = handle.observeProgress(events::add).blockingGet();

        assertEquals(new File(temp.getRoot(), "look.zip"), report.getFile());
        assertArrayEquals(zip, Files.readAllBytes(report.getFile().toPath()));
        assertEquals(1.0, events.get(events.size() - 1).getProgress(), 0);
        assertEquals(1.0, handle.getProgress(), 0);
        assertEquals(null, DownloadManager.getHandle(DownloadKey.Guid.of("look")));

        File dir = temp.newFolder("unzipped");
        UnzipHelper.unzip(report.getFile(), dir);
        assertTrue(new String(Files.readAllBytes(new File(dir, "look/index.txt").toPath()),
                StandardCharsets.UTF_8).endsWith("end"));
    }

    @Test
    public void httpErrorFailsAndLeavesNoFile() {
        File file = new File(temp.getRoot(), "missing.zip");
        new FileDownloadRequest()
                .setUri(uri("/missing.zip"))
                .setDestination(file)
                .setRetryLimit(1)
                .setNetworkTaskManager(new NetworkTaskManager(null))
                .asSingle()
                .test()
                .awaitDone(10, TimeUnit.SECONDS)
                .assertError(IOException.class);
        assertFalse(file.exists());
    }
}
