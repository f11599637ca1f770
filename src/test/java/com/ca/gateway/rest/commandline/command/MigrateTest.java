/*
 * Moves data between two StandIn gateways with the migrate commands; each test gets a fresh full
 * source, an empty target and a temporary directory for bundles, results and property files. The
 * tests follow a service's export and repeated import with and without --overwrite, directory
 * exports with validation, dependency-limited and target-folder imports, mapping actions written
 * by ManageMappingsCommand and replayed into the source itself, and the template round trip.
 * Results files are read as text to check the action taken per mapping.
 */
package com.ca.gateway.rest.commandline.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrateTest {
    /**
     * Id of the Orders API service in the full data file.
     */
    private static final String ORDERS_API = "s0000000000000000000000000000001";
    private StandIn source;
    private StandIn target;
    @TempDir
    Path dir;

    @BeforeEach
    void start() throws Exception {
        source = StandIn.full();
        target = StandIn.empty();
    }

    @AfterEach
    void stop() {
        source.close();
        target.close();
    }

    private String out(String... args) {
        return source.run(new MigrateOutCommand(source.application), args);
    }

    private String in(StandIn gateway, String... args) {
        return gateway.run(new MigrateInCommand(gateway.application), args);
    }

    private String list(StandIn gateway, String type) {
        return gateway.run(new ListCommand(gateway.application), "--type", type);
    }

    private String path(String name) {
        return dir.resolve(name).toString();
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(name)), "UTF-8");
    }

    @Test
    void serviceMovesWithItsPoliciesAndIsReusedOrUpdatedOnTheSecondImport() throws Exception {
        assertTrue(out("--service", ORDERS_API, "--dest", path("api.xml")).contains("Exported 6 items"));
        in(target, "--bundle", path("api.xml"), "--results", path("r1.xml"));
        // The service keeps its source id on the target.
        assertTrue(list(target, "service").contains(ORDERS_API + "\tOrders API"));
        assertTrue(list(target, "policy").contains("Authenticate") && list(target, "policy").contains("Audit"));
        assertTrue(read("r1.xml").contains("actionTaken=\"CreatedNew\""));

        // Only the name differs in this copy, so the next import finds the service by its id
        // already on the target.
        Files.write(dir.resolve("v2.xml"), read("api.xml").replace("<Name>Orders API<", "<Name>Orders API v2<").getBytes("UTF-8"));
        in(target, "--bundle", path("v2.xml"), "--results", path("r2.xml"));
        // Without --overwrite the existing service is used as it is: nothing is created and the
        // old name remains.
        assertFalse(read("r2.xml").contains("CreatedNew"));
        assertTrue(list(target, "service").contains("\tOrders API\n"));
        // --overwrite makes the import update the existing service, so the new name appears.
        in(target, "--bundle", path("v2.xml"), "--results", path("r3.xml"), "--overwrite");
        assertTrue(list(target, "service").contains("\tOrders API v2\n"));
    }

    @Test
    void directoryExportImportsChecksOnlyWithDependenciesAndIntoTargetFolder() throws Exception {
        out("--all", "--format", "DIRECTORY", "--dest", path("all"));
        // A directory export writes one file per item, laid out by type and folder path, plus
        // dependencies.xml naming the ids involved.
        assertTrue(Files.exists(dir.resolve("all/services/Orders/Internal/Order Audit.xml")));
        assertTrue(Files.exists(dir.resolve("all/policies/Shared/Audit.xml")));
        assertTrue(read("all/dependencies.xml").contains("p0000000000000000000000000000002"));

        // --validate true runs the import as a test: the results report CreatedNew, yet no service
        // is stored.
        in(target, "--bundle", path("all"), "--results", path("r.xml"), "--validate", "true");
        assertTrue(read("r.xml").contains("CreatedNew"));
        assertEquals("", list(target, "service").trim());

        // --dependency limits the import to that file and what it depends on, so Ping and the
        // Internal folder stay out.
        in(target, "--bundle", path("all"), "--results", path("r.xml"), "--dependency", "Orders/Orders API.xml");
        String tree = target.run(new BrowseCommand(target.application), "--recursive");
        assertTrue(tree.contains("service \tOrders/Orders API") && tree.contains("policy  \tShared/Audit"), tree);
        assertFalse(tree.contains("Ping") || tree.contains("Internal"), tree);

        out("--service", "s0000000000000000000000000000003", "--dest", path("ping.xml"));
        // --targetFolder puts the imported service under /Target instead of its source folder.
        in(target, "--bundle", path("ping.xml"), "--results", path("r.xml"), "--targetFolder", "/Target");
        assertTrue(target.run(new BrowseCommand(target.application), "--recursive").contains("service \tTarget/Ping"));
    }

    @Test
    void exportRefusesUnknownIdsAndUnwritableDestinations() {
        assertNull(out("--service", "nope", "--dest", path("x.xml")));
        assertTrue(source.err.contains("Not Found") && source.err.contains("nope"), source.err);
        // A destination inside a directory that doesn't exist is refused with "Can't write".
        assertNull(out("--all", "--dest", path("missing/x.xml")));
        assertTrue(source.err.contains("Can't write"), source.err);
    }

    /**
     * Writes a mappings file for one service of all.xml without a connection, hence runOffline
     * with no connection options.
     */
    private void mappings(String action, String srcId, String file) {
        source.runOffline(new ManageMappingsCommand(source.application), "--bundle", path("all.xml"),
                "--type", "service", "--srcId", srcId, "--action", action, "--output", path(file));
    }

    @Test
    void mappingActionsTakeEffectOnTheGateway() throws Exception {
        out("--all", "--dest", path("all.xml"));
        mappings("DELETE", ORDERS_API, "delete.xml");
        mappings("FORCE_NEW", "s0000000000000000000000000000003", "copy.xml");
        mappings("NEW", "s0000000000000000000000000000002", "new.xml");
        assertTrue(read("delete.xml").contains("action=\"Delete\" failOnNew=\"true\""));

        // These imports go back into the source, where every service in the bundle already exists,
        // so each mapping's action decides the outcome.
        in(source, "--bundle", path("all.xml"), "--results", path("r.xml"), "--mappings", path("delete.xml"));
        assertFalse(list(source, "service").contains(ORDERS_API));
        in(source, "--bundle", path("all.xml"), "--results", path("r.xml"), "--mappings", path("copy.xml"));
        // FORCE_NEW adds a second Ping under a new id; splitting on "\tPing" gives three parts for
        // two occurrences.
        assertEquals(3, list(source, "service").split("\tPing").length);
        // NEW for a service that exists fails the whole import with Conflict, and the results name
        // TargetExists.
        assertNull(in(source, "--bundle", path("all.xml"), "--results", path("r.xml"), "--mappings", path("new.xml")));
        assertTrue(source.err.contains("Conflict") && source.err.contains("exists"), source.err);
        assertTrue(read("r.xml").contains("errorType=\"TargetExists\""));

        // An unknown action is refused at init.
        assertFalse(new ManageMappingsCommand(source.application).init(
                new String[]{"--bundle", path("all.xml"), "--action", "bogus", "--output", path("x.xml")}, null));
    }

    @Test
    void templatedDirectoryIsRefusedUntilDetemplatedAndGivesTheValuesBack() throws Exception {
        // Two identical exports: one is templated and then detemplated, the other is kept
        // untouched for comparison.
        out("--all", "--format", "DIRECTORY", "--dest", path("all"));
        out("--all", "--format", "DIRECTORY", "--dest", path("exported"));
        target.runOffline(new TemplateCommand(target.application), "--bundle", path("all"), "--properties", path("p"));
        assertTrue(read("all/services/Orders/Orders API.xml").contains("<UrlPattern>${OrdersAPI.UrlPattern}</UrlPattern>"));
        // The property file escapes ':' in values, as Properties.store does.
        assertTrue(read("p").contains("OrdersAPI.backendUrl=http\\://orders.example.test/api"));

        // A bundle still holding placeholders is refused by the import.
        assertNull(in(target, "--bundle", path("all"), "--results", path("r.xml")));
        // Renaming the Ping.UrlPattern key leaves that placeholder unfilled, and the detemplate
        // report names it.
        Files.write(dir.resolve("partial"), read("p").replace("Ping.UrlPattern", "x").getBytes("UTF-8"));
        String report = target.runOffline(new DetemplateCommand(), "--bundle", path("all"),
                "--properties", path("partial"));
        assertTrue(report.contains("${Ping.UrlPattern}"), report);
        target.runOffline(new DetemplateCommand(), "--bundle", path("all"), "--properties", path("p"));
        // After detemplating with the full properties, every file must read the same as its
        // untouched export.
        try (Stream<Path> files = Files.walk(dir.resolve("exported"))) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String name = dir.resolve("exported").relativize(file).toString();
                assertEquals(read("exported/" + name), read("all/" + name), name);
            }
        }
    }
}
