package com.nornero.stubs.test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * A stand-in host (server or proxy) run as its own process, as a person runs it: `java -jar
 * host.jar dir [args]`, console lines on stdin, log lines read from its output.
 */
public class HostProcess implements AutoCloseable {

    private final Process process;
    private final PrintWriter console;
    private final List<String> output = new ArrayList<>();

    /** Extra arguments follow the directory on the host's command line. */
    public HostProcess(Path hostJar, Path dir, String... args) throws IOException {
        Files.createDirectories(dir);
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", hostJar.toAbsolutePath().toString(), dir.toAbsolutePath().toString()));
        command.addAll(List.of(args));
        process = new ProcessBuilder(command)
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .start();
        console = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("[host] " + line);
                    synchronized (output) {
                        output.add(line);
                        output.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Types one line at the host's console. */
    public void send(String line) {
        console.println(line);
    }

    /** Waits until an output line contains the text and returns that line. */
    public String await(String text) throws InterruptedException {
        return await(text, 30);
    }

    public String await(String text, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        synchronized (output) {
            while (true) {
                for (String line : output) {
                    if (line.contains(text)) return line;
                }
                long left = end - System.nanoTime();
                if (left <= 0) fail("host printed no line with \"" + text + "\" within " + seconds + " s");
                output.wait(TimeUnit.NANOSECONDS.toMillis(left) + 1);
            }
        }
    }

    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** Types the host's stop command and waits for the process to end. */
    public void stop(String command) throws InterruptedException {
        send(command);
        if (!process.waitFor(30, TimeUnit.SECONDS)) fail("host did not stop after \"" + command + "\"");
    }

    @Override
    public void close() throws InterruptedException {
        if (process.isAlive()) {
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
