/*
 * Runs org.talbenia.Main in a child JVM that has its own app-data folder, then checks how the
 * service ends and what it wrote to kservice.log. startService builds the process, each test
 * drives or starves it, and log() reads the file the service left behind.
 */
package org.talbenia.kservice;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/*
The service started as its users start it, org.talbenia.Main in a JVM of its own, since it exits that JVM.
 */
class MainTest {
    @TempDir
    Path localAppData;

    Process startService(boolean withPaxPort) throws Exception {
        // Uses the running JVM's java binary and class path, so the child runs the same compiled
        // classes; its merged output is discarded, so only the log file is checked.
        var builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "org.talbenia.Main")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        // Points the app-data folder at the per-test temp directory, which is where log() looks
        // for Kservice/kservice.log.
        builder.environment().put("LOCALAPPDATA", localAppData.toString());
        // Clears both variables first, so values inherited from the test's environment cannot
        // change the port or the log level.
        builder.environment().remove("KSERVICE_COMPORT");
        builder.environment().remove("KSERVICE_DEBUG");
        if (withPaxPort) {
            builder.environment().put("KSERVICE_COMPORT", "ttyPAX");
            // The FINE level lets the local-path line checked at the end reach the log.
            builder.environment().put("KSERVICE_DEBUG", "1");
        }
        return builder.start();
    }

    String log() throws Exception {
        return Files.readString(localAppData.resolve("Kservice").resolve("kservice.log"));
    }

    @Test
    void startsThenShutsDownWhenTheTerminalGoesAway() throws Exception {
        Process pax = Harness.startPaxTerminal();
        Process service = startService(true);
        try (Socket merchant = Harness.connectMerchant()) {
            assertEquals("Init done", Harness.ask(merchant, "{\"requestType\":\"Init\"}").get("message").asText());

            pax.destroy();
            // No request is sent here; the 712 response is pushed by the service once the terminal
            // goes away.
            JsonNode response = Harness.read(merchant);
            assertEquals(712, response.get("code").asInt());
            assertTrue(service.waitFor(20, TimeUnit.SECONDS));
            assertEquals(1, service.exitValue());
        } finally {
            pax.destroy();
            service.destroy();
        }
        String log = log();
        assertTrue(log.contains("VERSION v0.0.1"), log);
        assertTrue(log.contains("Comport: ttyPAX"), log);
        assertTrue(log.contains("FINE: Service local path: " + localAppData.resolve("Kservice")), log);
    }

    @Test
    void withoutComportOrPaxDeviceItStopsWith701() throws Exception {
        Process service = startService(false);
        service.getOutputStream().close(); // no one to press Enter
        assertTrue(service.waitFor(20, TimeUnit.SECONDS));
        assertEquals(1, service.exitValue());
        String log = log();
        assertTrue(log.contains("701: No pax device found"), log);
        assertFalse(log.contains("Service local path"), log);
    }
}
