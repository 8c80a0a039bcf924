package com.melteto.testing;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the back-end replacement (stubs/server/BackendServer.java) once per JVM on 127.0.0.1:443,
 * where the app's host names resolve through -Djdk.net.hosts.file (see pom.xml). A server already
 * listening there is used as it is.
 */
public final class Backend {

    private static final int PORT = 443;
    private static Process process;

    private Backend() {
    }

    public static synchronized void start() {
        if (process != null || listening()) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder builder = new ProcessBuilder(java, "stubs/server/BackendServer.java", String.valueOf(PORT),
                "target/backend.p12", "changeit", "stubs/server/seed.json").redirectErrorStream(true);
        try {
            process = builder.start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = out.readLine()) != null && !line.startsWith("listening on")) {
                System.out.println("[backend] " + line);
            }
            if (line == null) {
                throw new IllegalStateException("the back-end replacement did not start");
            }
            Thread drain = new Thread(() -> {
                try {
                    while (out.readLine() != null) {
                        // keep the pipe from filling
                    }
                } catch (IOException ignored) {
                }
            });
            drain.setDaemon(true);
            drain.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
