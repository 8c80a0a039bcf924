/*
 * Launches the local HTTPS server as a child JVM and lets tests load its antibiotic data through
 * the app's own Volley fetch. start launches at most one process per JVM and blocks until the
 * child prints its ready line. After that it keeps reading the child's output in a daemon thread.
 * loadAntibiotics calls start first, then pumps the Robolectric main looper until the fetch
 * finishes.
 */
package com.melteto.testing;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melteto.models.antibiotic.AntibioticData;
import com.melteto.provider.dao.AntibioticsProviderDao;
import com.melteto.utils.net.VolleyRestClientUtil;

import org.robolectric.Shadows;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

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
        // The static process and the port probe together keep repeated calls from launching a
        // second server; synchronized covers callers on several threads.
        if (process != null || listening()) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The arguments follow the order in which main reads them: port, keystore, store password,
        // seed file. Merging stderr brings the request log lines through the one stream read here.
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
            // A null line means the child's output ended before the ready line, so the child
            // stopped during start.
            if (line == null) {
                throw new IllegalStateException("the back-end replacement did not start");
            }
            // The child writes a log line for each request; if nothing read them, the pipe buffer
            // would fill and block the server.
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

    /**
     * Starts the replacement and stores its antibiotic guidelines as the app's fetch does, waiting
     * for the answer (the stored tables may still hold an earlier test's rules until then).
     */
    public static void loadAntibiotics() throws InterruptedException {
        start();
        AtomicBoolean answered = new AtomicBoolean();
        VolleyRestClientUtil.fetchAntibioticsData(new VolleyRestClientUtil.IFetchAntibioticsListener() {
            public void onPreExecute() {
            }

            public void onSuccess(String jsonData) {
                try {
                    AntibioticsProviderDao.getInstance().saveRemoteData(new ObjectMapper().readValue(jsonData, AntibioticData.class));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }

            public void onError(VolleyError volleyError) {
                throw new IllegalStateException(volleyError);
            }

            public void onPostExecute() {
                answered.set(true);
            }
        });
        // Waits at most 100 rounds of 50 ms, about 5 s. Each round idles the main looper so that
        // Volley's posted callbacks run, and the loop ends early once onPostExecute sets the flag.
        for (int i = 0; i < 100 && !answered.get(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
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
