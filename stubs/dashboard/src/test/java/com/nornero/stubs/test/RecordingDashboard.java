package com.nornero.stubs.test;

import com.nornero.stubs.dashboard.Dashboard;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The dashboard stand-in in the test's JVM on a free loopback port, keeping each request it
 * accepted ("METHOD /path body") so a test can wait for one.
 */
public class RecordingDashboard implements AutoCloseable {

    public static final String KEY = "test-key";

    private final List<String> requests = new ArrayList<>();
    private final Dashboard dashboard;

    public RecordingDashboard(Collection<String> linkCodes, Path pendingFile) throws Exception {
        this(0, linkCodes, pendingFile);
    }

    /** On a given port (0: a free one), e.g. to bring the dashboard up where one was down. */
    public RecordingDashboard(int port, Collection<String> linkCodes, Path pendingFile) throws Exception {
        dashboard = new Dashboard(port, KEY, linkCodes, pendingFile, line -> {
            synchronized (requests) {
                requests.add(line);
                requests.notifyAll();
            }
        });
        dashboard.start();
    }

    public RecordingDashboard() throws Exception {
        this(List.of(), null);
    }

    public String endpoint() {
        return "http://127.0.0.1:" + dashboard.port();
    }

    /** The config.yml shipped in a plugin jar, pointed at the endpoint with this stand-in's key, as
     *  its owner would edit it. */
    public static String shippedConfig(Path pluginJar, String endpoint) throws IOException {
        try (ZipFile jar = new ZipFile(pluginJar.toFile())) {
            String shipped = new String(jar.getInputStream(jar.getEntry("config.yml")).readAllBytes(), StandardCharsets.UTF_8);
            return shipped.replaceFirst("(?m)^  endpoint: .*", "  endpoint: \"" + endpoint + "\"")
                    .replaceFirst("(?m)^  key: .*", "  key: \"" + KEY + "\"");
        }
    }

    /** Takes the first request to this path not taken before and returns its body. */
    public String await(String path) throws InterruptedException {
        return await(path, 30);
    }

    public String await(String path, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        synchronized (requests) {
            while (true) {
                for (Iterator<String> it = requests.iterator(); it.hasNext(); ) {
                    String line = it.next();
                    String[] parts = line.split(" ", 3);
                    if (parts[1].equals(path)) {
                        it.remove();
                        return parts.length > 2 ? parts[2] : "";
                    }
                }
                long left = end - System.nanoTime();
                if (left <= 0) fail("no request to " + path + " within " + seconds + " s; got " + requests);
                requests.wait(TimeUnit.NANOSECONDS.toMillis(left) + 1);
            }
        }
    }

    /** Fails when a request to this path arrives within the given seconds. */
    public void assertNone(String path, int seconds) throws InterruptedException {
        Thread.sleep(seconds * 1000L);
        synchronized (requests) {
            assertTrue(requests.stream().noneMatch(l -> l.split(" ", 3)[1].equals(path)),
                    "unexpected request to " + path + ": " + requests);
        }
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        dashboard.stop();
    }
}
