/*
 * Tests the password encoding command end to end together with TokenCrypto and PathUtils: a
 * password given as an option or on standard input yields a token that decrypts back to it,
 * malformed tokens raise IOException, and an escaped slash survives a path round trip.
 */
package com.ca.gateway.rest.commandline.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class EncodePasswordCommandTest {

    private static String encode(String[] args, String stdin) {
        EncodePasswordCommand command = new EncodePasswordCommand(
                new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
        assertTrue(command.init(args, null));
        assertTrue(command.runCommand());
        // The token is the last line of the captured output; \R splits on any line break, and trim
        // drops a trailing one.
        String[] lines = command.baos.toString().trim().split("\\R");
        return lines[lines.length - 1];
    }

    @Test
    void tokensOpenToThePasswordAndDiffer() throws IOException {
        String first = encode(new String[]{"--password", "s3cret", "--quiet"}, "");
        String second = encode(new String[]{"--quiet"}, "s3cret\n");
        // The same password encoded twice gives different tokens, yet both decrypt to it.
        assertNotEquals(first, second);
        assertArrayEquals("s3cret".getBytes(StandardCharsets.UTF_8), TokenCrypto.decrypt(first));
        assertArrayEquals("s3cret".getBytes(StandardCharsets.UTF_8), TokenCrypto.decrypt(second));
    }

    @Test
    void malformedTokensAreRefused() {
        assertThrows(IOException.class, () -> TokenCrypto.decrypt("no-separator"));
        assertThrows(IOException.class, () -> TokenCrypto.decrypt("abc:AAAA"));
    }

    @Test
    void pathsJoinWithSlashesAndKeepEscapes() {
        // The escaped slash keeps "a/path" one element; getPathString joins without escapes,
        // getEscapedPathString puts the backslash back.
        String[] elements = PathUtils.getPathElements("/in/a\\/path");
        assertArrayEquals(new String[]{"in", "a/path"}, elements);
        assertTrue(PathUtils.getPathString(elements).equals("/in/a/path"));
        assertTrue(PathUtils.getEscapedPathString(elements).equals("/in/a\\/path"));
    }
}
