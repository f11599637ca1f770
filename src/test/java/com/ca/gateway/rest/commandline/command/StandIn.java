package com.ca.gateway.rest.commandline.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.gateway.rest.APIApplication;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpsServer;

/** Starts a gateway stand-in on a free port and runs commands against it as the launcher does. */
class StandIn implements AutoCloseable {
    final HttpsServer server;
    final APIApplication application = new APIApplication();
    String err;

    StandIn(String data) throws Exception {
        // the stand-in (stubs/gateway) is on the test classpath only at run time
        server = (HttpsServer) Class.forName("standin.GatewayStandIn").getMethod("start", int.class, Path.class)
                .invoke(null, 0, Paths.get(data));
    }

    static StandIn full() throws Exception {
        return new StandIn("stubs/gateway/data.xml");
    }

    static StandIn empty() throws Exception {
        return new StandIn("src/test/resources/empty-gateway.xml");
    }

    String[] connection(String password) {
        return new String[]{"--host", "localhost", "--port", String.valueOf(server.getAddress().getPort()),
                "--username", "admin", "--plaintextPassword", password, "--trustCertificate", "--trustHostname", "--quiet"};
    }

    /** Runs the command with the connection options; its output, or null when it failed (its message in err). */
    String run(Command command, String... args) {
        return runOffline(command, concat(connection("adminpass"), args));
    }

    static String[] concat(String[] first, String... rest) {
        return Stream.concat(Arrays.stream(first), Arrays.stream(rest)).toArray(String[]::new);
    }

    String runOffline(Command command, String... args) {
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        command.err = new PrintStream(errors);
        assertEquals(true, command.init(args, null), "init " + Arrays.toString(args));
        boolean ok = command.runCommand();
        err = errors.toString();
        return ok ? command.baos.toString() : null;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
