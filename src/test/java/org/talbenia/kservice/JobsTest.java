package org.talbenia.kservice;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/*
The merchant's requests, through the service as Main starts it, against the PAX terminal stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {
    static Socket merchant;
    static Process pax;

    @BeforeAll
    static void start() throws Exception {
        pax = Harness.startPaxTerminal();
        // The service exits its JVM when the terminal goes away, so the stand-in stops only with this JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(pax::destroy));

        Thread service = new Thread(() -> {
            try {
                new Core("ttyPAX").Begin();
            } catch (InterruptedException ignored) {
            }
        });
        service.setDaemon(true);
        service.start();
        merchant = Harness.connectMerchant();
    }

    @AfterAll
    static void disconnect() throws Exception {
        merchant.close();
    }

    @Test
    @Order(1)
    void requestBeforeInitIsRefused() throws Exception {
        JsonNode response = Harness.ask(merchant, "{\"requestType\":\"Status\"}");
        assertEquals(702, response.get("code").asInt());
        assertEquals("Please Initialize", response.get("details").get(0).asText());
    }

    @Test
    @Order(2)
    void initGetsTheTerminalsReply() throws Exception {
        JsonNode response = Harness.ask(merchant, "{\"requestType\":\"Init\"}");
        assertEquals("StatusResponse", response.get("responseType").asText());
        assertEquals("Init done", response.get("message").asText());
    }

    @Test
    @Order(3)
    void paymentThenLastTransaction() throws Exception {
        JsonNode payment = Harness.ask(merchant, "{\"requestType\":\"Payment\",\"amount\":\"1500\",\"trackId\":\"123456\"}");
        assertEquals("PaymentResponse", payment.get("responseType").asText());
        assertEquals("Payment of 1500 approved, trackId 123456", payment.get("message").asText());

        JsonNode last = Harness.ask(merchant, "{\"requestType\":\"LastTransaction\"}");
        assertEquals("LastTransactionResponse", last.get("responseType").asText());
        assertEquals(payment.get("message"), last.get("message"));
    }

    @Test
    @Order(4)
    void otherRequestsReachTheTerminal() throws Exception {
        for (String request : new String[] {"Settlement", "Cancel", "ClearKey", "Status"}) {
            JsonNode response = Harness.ask(merchant, "{\"requestType\":\"" + request + "\"}");
            assertEquals(request + " done", response.get("message").asText());
        }
    }

    @Test
    @Order(5)
    void malformedRequestGets707WithDetails() throws Exception {
        JsonNode response = Harness.ask(merchant, "{\"requestType\":\"Payment\",\"amount\":1500,\"trackId\":\"1\"}");
        assertEquals(707, response.get("code").asInt());
        assertEquals("Invalid or unknown field: amount", response.get("details").get(0).asText());
    }

    @Test
    @Order(6)
    void eachRequestGetsItsOwnWholeReply() throws Exception {
        // A line from the terminal that no request waits for: here, its answer to a request written to the port directly.
        Files.writeString(Path.of("/dev/ttyPAX"), "{\"requestType\":\"Status\"}\n");
        Thread.sleep(2000);

        // Two requests in quick succession while the terminal is busy, so that its two replies come in one chunk.
        signalPaxTerminal("-STOP");
        merchant.getOutputStream().write(("{\"requestType\":\"Payment\",\"amount\":\"100\",\"trackId\":\"1\"}\u0003"
                + "{\"requestType\":\"Payment\",\"amount\":\"200\",\"trackId\":\"2\"}\u0003").getBytes(StandardCharsets.UTF_8));
        Thread.sleep(1000);
        signalPaxTerminal("-CONT");
        Set<String> messages = Set.of(Harness.read(merchant).get("message").asText(), Harness.read(merchant).get("message").asText());
        assertEquals(Set.of("Payment of 100 approved, trackId 1", "Payment of 200 approved, trackId 2"), messages);
    }

    static void signalPaxTerminal(String signal) throws Exception {
        new ProcessBuilder("kill", signal, String.valueOf(pax.pid())).start().waitFor();
    }

    @Test
    void initOnMissingPortAnswers708() {
        PaymentHandler.Result result = new SerialPosClient("ttyNONE", new MerchantService(Core.executor)).init();
        assertEquals(708, assertInstanceOf(PaymentHandler.Err.class, result).errCode());
    }
}
