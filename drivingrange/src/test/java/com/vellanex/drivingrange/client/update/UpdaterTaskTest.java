/*
 * Runs UpdaterTask on the test thread against TestSupport.UPDATE_URL and checks which current
 * versions are told that an update exists.
 */
package com.vellanex.drivingrange.client.update;

import com.vellanex.drivingrange.client.TestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

// The stand-in serves stubs/updates/update.json, which names version 1.0.0.
class UpdaterTaskTest {

    @BeforeAll
    static void start() throws Exception {
        TestSupport.start();
    }

    private boolean updateAvailable(String currentVersion) throws Exception {
        UpdaterTask task = new UpdaterTask(TestSupport.UPDATE_URL, currentVersion);
        task.run();
        return task.get();
    }

    @Test
    void offersOnlyANewerVersion() throws Exception {
        assertEquals(true, updateAvailable("0.9.5"));
        // A two-part 1.0 counts as older than 1.0.0, so an update is offered.
        assertEquals(true, updateAvailable("1.0"));
        assertEquals(false, updateAvailable("1.0.0"));
        // A newer local version gets no offer, and neither does an equal one.
        assertEquals(false, updateAvailable("1.0.1"));
    }
}
