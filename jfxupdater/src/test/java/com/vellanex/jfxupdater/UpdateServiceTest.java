/*
 * Starts a ShopApiStub on a free port serving the shared updates folder. It checks that
 * UpdateService.download copies the file named in update.json into a temporary working folder byte
 * for byte, and that download throws IOException when the server is gone.
 */
package com.vellanex.jfxupdater;

import com.vellanex.stubs.ShopApiStub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UpdateServiceTest {
    private static final Path UPDATES = Path.of("../stubs/updates");

    @TempDir
    Path workingFolder;

    @Test
    void downloadsTheFileNamedInUpdateJson() throws Exception {
        ShopApiStub server = ShopApiStub.start(0, UPDATES);
        try {
            new UpdateService(workingFolder, "http://localhost:" + server.port() + "/updates/update.json").download();
        } finally {
            server.stop();
        }
        assertArrayEquals(Files.readAllBytes(UPDATES.resolve("Acme Range.exe")),
                Files.readAllBytes(workingFolder.resolve("Acme Range.exe")));
    }

    @Test
    void failsWhenTheUpdateServerIsMissing() throws Exception {
        ShopApiStub server = ShopApiStub.start(0, UPDATES);
        // The server is stopped before use, so the URL points at a port nothing listens on.
        server.stop();
        assertThrows(IOException.class,
                () -> new UpdateService(workingFolder, "http://localhost:" + server.port() + "/updates/update.json").download());
    }
}
