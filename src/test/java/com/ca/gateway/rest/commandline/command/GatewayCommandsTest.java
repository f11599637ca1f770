/*
 * Runs the list, browse and restman commands against one StandIn loaded with the full data file,
 * started once before all tests and closed after them. Each helper returns the command's output,
 * or null when it failed, leaving its message in gateway.err. Expected ids, names and counts come
 * from that data file, so changing the file changes these tests.
 */
package com.ca.gateway.rest.commandline.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GatewayCommandsTest {
    private static StandIn gateway;

    @BeforeAll
    static void start() throws Exception {
        gateway = StandIn.full();
    }

    @AfterAll
    static void stop() {
        gateway.close();
    }

    private String list(String... args) {
        return gateway.run(new ListCommand(gateway.application), args);
    }

    private String browse(String... args) {
        return gateway.run(new BrowseCommand(gateway.application), args);
    }

    @Test
    void listPrintsIdsAndNamesNarrowedByParametersAndIdentityProvider() {
        // One line of id and name per folder, four in all.
        assertEquals(4, list("--type", "folder").trim().split("\n").length);
        assertEquals("s0000000000000000000000000000003\tPing", list("--type", "SERVICE", "--parameters", "name=Ping").trim());
        // The filter is an identity provider id, so only that provider's users are listed.
        assertEquals("c3d4e5f60718293a4b5c6d7e8f90a1b2\tacme",
                list("--type", "user", "--filter", "7b3c9d1e2f4a5b6c7d8e9f0a1b2c3d4e").trim());
    }

    @Test
    void listRefusesUnknownTypesFiltersAndProviders() {
        // Each refusal returns null and names the bad value in err; a filter is refused for
        // folders, and an unknown provider id comes back as Not Found.
        assertNull(list("--type", "bogus"));
        assertTrue(gateway.err.contains("bogus"));
        assertNull(list("--type", "folder", "--filter", "x"));
        assertTrue(gateway.err.contains("folder"));
        assertNull(list("--type", "user", "--filter", "nope"));
        assertTrue(gateway.err.contains("Not Found") && gateway.err.contains("nope"), gateway.err);
    }

    @Test
    void browseShowsTheTreeByPathAndById() {
        // Without options only the root's direct children show, the type padded to eight
        // characters, then a tab and the name.
        assertEquals("folder  \tOrders\nfolder  \tShared\nservice \tPing", browse().trim());
        String tree = browse("--recursive", "--showIds");
        assertTrue(tree.contains("service \ts0000000000000000000000000000002\tOrders/Internal/Order Audit"), tree);
        assertTrue(browse("--folderPath", "/Orders/Internal").startsWith("/Orders/Internal\nservice \tOrder Audit"));
        assertTrue(browse("--id", "f0000000000000000000000000000002").startsWith("/Orders/Internal\n"));
        assertNull(browse("--id", "nope"));
        assertTrue(gateway.err.contains("nope"));
        assertNull(browse("--folderPath", "/Nope"));
        assertTrue(gateway.err.contains("/Nope"));
        // --folderPath and --id together are refused at init, before any request is sent.
        assertFalse(new BrowseCommand(gateway.application).init(
                new String[]{"--host", "h", "--folderPath", "/Orders", "--id", "x"}, null));
    }

    @Test
    void restmanSendsRawCallsAndReportsTheGatewayDetail() {
        RestmanCommand get = new RestmanCommand(gateway.application);
        assertTrue(gateway.run(get, "--path", "policies?name=Audit").contains("<Id>p0000000000000000000000000000001</Id>"));
        // The gateway's error type and detail reach err, and the failed call returns null.
        assertNull(gateway.run(new RestmanCommand(gateway.application), "--method", "DELETE", "--path", "folders/nope"));
        assertTrue(gateway.err.contains("Not Found") && gateway.err.contains("No Folder with id nope"), gateway.err);
    }

    @Test
    void encodedPasswordOpensWhileWrongPasswordAndUntrustedCertificateFail() {
        String[] encoded = gateway.connection("unused");
        // Slots 6 and 7 of connection() hold --plaintextPassword and its value; putting --password
        // and a TokenCrypto token there checks that the command decrypts the token.
        encoded[7] = TokenCrypto.encrypt("adminpass".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        encoded[6] = "--password";
        assertTrue(gateway.runOffline(new ListCommand(gateway.application), StandIn.concat(encoded, "--type", "policy")).contains("Audit"));

        assertNull(gateway.runOffline(new ListCommand(gateway.application), StandIn.concat(gateway.connection("wrong"), "--type", "folder")));
        assertTrue(gateway.err.contains("Unauthorized"), gateway.err);
        String port = String.valueOf(gateway.server.getAddress().getPort());
        // Without --trustCertificate and --trustHostname the server's self-signed certificate
        // isn't accepted, so the handshake fails.
        assertNull(gateway.runOffline(new ListCommand(gateway.application), "--host", "localhost", "--port", port,
                "--username", "admin", "--plaintextPassword", "adminpass", "--type", "folder", "--quiet"));
        assertTrue(gateway.err.contains("SSLHandshakeException"), gateway.err);
    }
}
