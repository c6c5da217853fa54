/*
 * Runs a bash script with "start" to bring up the chat server on two free ports, then publishes
 * its host, port, certificate path and HTTP address as system properties. run starts each script
 * process, collects its merged output and throws with that output when the exit code is not zero.
 * A shutdown hook runs the script with "stop" and then deletes the working directory.
 */
package com.welnotec.chat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;

/**
 * Starts the XMPP server stand-in (stubs/xmpp/prosody.sh) once per JVM on free ports, joined to the REST
 * stand-in that AppTestBase started, and points the app (ChatService) and the REST server at it. Members
 * registered after startXmpp() get XMPP accounts. Stopped (and its runtime dir removed) when the JVM exits.
 */
public final class Xmpp {

    private Xmpp() {
    }

    public static synchronized void startXmpp() throws Exception {
        // welnotec.xmpp.http is set last, so it exists only after a start that completed; a start
        // that failed leaves it unset, and the next call tries again.
        if (System.getProperty("welnotec.xmpp.http") != null) return;
        // Loading AppTestBase with initialization runs its static setup, which must have set
        // welnotec.api.url before it is read below.
        Class.forName("com.welnotec.AppTestBase", true, Xmpp.class.getClassLoader()); // starts the REST stand-in
        int port = freePort(), httpPort = freePort();
        // The working directory is named after the XMPP port, so two JVMs on one machine do not
        // share it.
        final File dir = new File(System.getProperty("java.io.tmpdir"), "welnotec-xmpp-" + port);
        ProcessBuilder start = script(dir, "start");
        start.environment().put("XMPP_PORT", "" + port);
        start.environment().put("XMPP_HTTP_PORT", "" + httpPort);
        start.environment().put("XMPP_REST_URL", System.getProperty("welnotec.api.url"));
        run(start);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                run(script(dir, "stop"));
                run(new ProcessBuilder("rm", "-rf", dir.getPath()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.setProperty("welnotec.xmpp.host", "127.0.0.1");
        System.setProperty("welnotec.xmpp.port", "" + port);
        System.setProperty("welnotec.xmpp.truststore", new File(dir, "cert.pem").getPath());
        System.setProperty("welnotec.xmpp.http", "http://127.0.0.1:" + httpPort + "/welnotec/");
    }

    private static ProcessBuilder script(File dir, String command) {
        ProcessBuilder pb = new ProcessBuilder("bash", new File("stubs/xmpp/prosody.sh").getAbsolutePath(), command);
        pb.environment().put("XMPP_DIR", dir.getPath());
        // Merging stderr into stdout lets run read a single stream and report all of the script's
        // output on failure.
        return pb.redirectErrorStream(true);
    }

    private static void run(ProcessBuilder pb) throws Exception {
        Process p = pb.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] buffer = new byte[4096];
            // The output is read to the end before waitFor, so a script that writes a lot cannot
            // block on a full pipe while this thread waits for it to exit.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        if (p.waitFor() != 0) throw new IllegalStateException("prosody.sh " + pb.command() + ": " + out);
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
