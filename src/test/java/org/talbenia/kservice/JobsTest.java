package org.talbenia.kservice;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.Socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/*
The merchant's requests, through the service as Main starts it, against the PAX terminal stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {
    static Socket merchant;

    @BeforeAll
    static void start() throws Exception {
        Process pax = Harness.startPaxTerminal();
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
    void initOnMissingPortAnswers708() {
        PaymentHandler.Result result = new SerialPosClient("ttyNONE", new MerchantService(Core.executor)).init();
        assertEquals(708, assertInstanceOf(PaymentHandler.Err.class, result).errCode());
    }
}
