/*
 * Checks how NewDataCollectionService's upload behaves when the collector cannot be reached or
 * rejects the reading. Each test connects a watch through AppTestSupport, starts the service, lets
 * one measuring round run, destroys the service, and then polls the service's log until the
 * max-retries line appears once. The first test expects one network-failure line per attempt. The
 * second serves HTTPS on loopback, answers 422 and counts the posts that arrive.
 */
package com.velrivia.vpdemo.service;

import static com.velrivia.vpdemo.AppTestSupport.connectWatch;
import static com.velrivia.vpdemo.AppTestSupport.runRound;
import static com.velrivia.vpdemo.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The round's upload to the collector when the collector is away or refuses the reading. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static long logsContaining(String text) {
        return ShadowLog.getLogsForTag("NewDataCollectionService").stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void withNothingListeningTheUploadTriesThreeTimesAndStops() throws Exception {
        connectWatch("AA:BB:CC:04:00:01", "VP Watch");
        ServiceController<NewDataCollectionService> service = Robolectric.buildService(NewDataCollectionService.class).create().startCommand(0, 1);
        runRound();
        // The service is destroyed before the wait, so the max-retries line must still be logged
        // after destroy; that is why it is polled for rather than checked at once.
        service.destroy();
        waitFor(() -> logsContaining("已达到最大重试次数") == 1);
        // Three network-failure lines beside a single max-retries line mean every attempt failed
        // to connect and the third one ended the upload.
        assertEquals(3, logsContaining("网络连接失败"));
    }

    @Test
    public void aClientErrorAnswerIsNotRetried() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/collector/collector.p12")) {
            keyStore.load(in, "collector".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "collector".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer refusing = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        refusing.setHttpsConfigurator(new HttpsConfigurator(ssl));
        AtomicInteger posts = new AtomicInteger();
        refusing.createContext("/", exchange -> {
            posts.incrementAndGet();
            // A response length of -1 sends the 422 with no body.
            exchange.sendResponseHeaders(422, -1);
            exchange.close();
        });
        refusing.start();
        try {
            connectWatch("AA:BB:CC:04:00:02", "VP Watch");
            ServiceController<NewDataCollectionService> service = Robolectric.buildService(NewDataCollectionService.class).create().startCommand(0, 1);
            runRound();
            service.destroy();
            waitFor(() -> logsContaining("已达到最大重试次数") == 1);
            // One post and no network-failure line show that a 4xx answer ends the upload at once
            // instead of being retried.
            assertEquals(1, posts.get());
            assertEquals(0, logsContaining("网络连接失败"));
        } finally {
            // Stopped in finally with no delay, so the port is released even when an assertion
            // above fails.
            refusing.stop(0);
        }
    }
}
