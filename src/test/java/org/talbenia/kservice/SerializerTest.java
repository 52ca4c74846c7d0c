/*
 * Checks Serializer.deserializeRequest on single JSON strings without a running service. A valid
 * Payment yields a SuccessfulDeserialization holding a typed request, and each malformed input
 * yields a FailedDeserialization whose one message names the reason.
 */
package org.talbenia.kservice;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class SerializerTest {

    @Test
    void validPaymentPasses() {
        var result = Serializer.deserializeRequest("{\"requestType\":\"Payment\",\"amount\":\"1500\",\"trackId\":\"123456\"}");
        // Each assertInstanceOf returns its argument cast, so the result is narrowed first to the
        // success case and then its request to Payment.
        var payment = assertInstanceOf(MessageType.Payment.class,
                assertInstanceOf(Serializer.SuccessfulDeserialization.class, result).request());
        assertEquals("1500", payment.amount());
        assertEquals("123456", payment.trackId());
    }

    @Test
    void badRequestsFailWithTheirReason() {
        // assertAll runs every case and reports all failures together. The cases cover a numeric
        // amount, an amount below 1, a trackId with letters, an unknown or missing requestType, an
        // extra field, a repeated key and truncated JSON.
        assertAll(
                () -> assertFails("{\"requestType\":\"Payment\",\"amount\":1500,\"trackId\":\"1\"}",
                        "Invalid or unknown field: amount"),
                () -> assertFails("{\"requestType\":\"Payment\",\"amount\":\"0\",\"trackId\":\"1\"}",
                        "amount: must be greater than or equal to 1"),
                () -> assertFails("{\"requestType\":\"Payment\",\"amount\":\"1\",\"trackId\":\"12ab\"}",
                        "trackId: numeric value out of bounds (<12 digits>.<0 digits> expected)"),
                () -> assertFails("{\"requestType\":\"Refund\"}",
                        "requestType does not match any known request type."),
                () -> assertFails("{\"amount\":\"1\"}",
                        "requestType must not be null."),
                () -> assertFails("{\"requestType\":\"Status\",\"colour\":\"red\"}",
                        "Invalid or unknown field: colour"),
                () -> assertFails("{\"requestType\":\"Status\",\"requestType\":\"Init\"}",
                        "Duplicate keys found in JSON."),
                () -> assertFails("{\"requestType\":", "Invalid JSON format.")
        );
    }

    static void assertFails(String json, String message) {
        var result = Serializer.deserializeRequest(json);
        // Compares against a one-element list, so a second message also fails the case; the JSON
        // labels any failure.
        assertEquals(java.util.List.of(message),
                assertInstanceOf(Serializer.FailedDeserialization.class, result).errorMessages(), json);
    }
}
