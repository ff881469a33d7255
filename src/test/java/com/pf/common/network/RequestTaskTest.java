package com.pf.common.network;

import static org.junit.Assert.assertEquals;

import com.google.common.util.concurrent.Futures;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.io.IO;
import com.pf.common.utility.UrlParams;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sends requests through RequestTask and NetworkTaskManager to a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class RequestTaskTest {
    private HttpServer server;
    private String domain;
    private NetworkTaskManager manager;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/init", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            IO.copy(exchange.getRequestBody(), body);
            byte[] reply = ("{\"method\":\"" + exchange.getRequestMethod() + "\",\"form\":\"" + body.toString("UTF-8")
                    + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.createContext("/broken", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        domain = "http://127.0.0.1:" + server.getAddress().getPort();
        manager = new NetworkTaskManager(request -> Futures.immediateFuture(domain));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postsFormAndConvertsJsonReply() {
        AtomicReference<String> seenUrl = new AtomicReference<>();
        Map<String, String> reply = new RequestTask.Builder<>(() -> new UrlParams(domain + "/init").put("lang", "en_US"),
                new ResponseConverter.GsonConverter<>(new Gson(), new TypeToken<Map<String, String>>() {
        })).setResponseCallback((url, response) -> seenUrl.set(url))
                .buildSingle(manager, Schedulers.trampoline())
                .blockingGet();

        assertEquals("POST", reply.get("method"));
        assertEquals("lang=en_US", reply.get("form"));
        assertEquals(domain + "/init?lang=en_US", seenUrl.get());
    }

    @Test
    public void httpErrorFailsTheRequest() {
        new RequestTask.Builder<>(() -> new UrlParams(domain + "/broken"),
                new ResponseConverter.StringConverter())
                .setRequestMethod(RequestTask.RequestMethod.GET)
                .buildSingle(manager, Schedulers.trampoline())
                .test()
                .awaitDone(10, TimeUnit.SECONDS)
                .assertError(IOException.class);
    }
}
