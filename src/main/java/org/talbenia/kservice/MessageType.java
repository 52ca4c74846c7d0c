/*
 * Defines the sealed message model exchanged with the merchant. Requests are records with a
 * requestType field, plus amount or trackId fields constrained by Jakarta validation annotations.
 * Responses are records that serialize with a leading responseType naming the record.
 * availableRequestTypes maps each permitted Request record's simple name to its class, so a name
 * such as "Payment" resolves to Payment.class.
 */
package org.talbenia.kservice;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MessageType {

    // Request types keyed by their simple class name.
    static final HashMap<String, Class<Request>> availableRequestTypes = initializeRequestMap();

    /**
     * Built from the sealed permits list, so a record added to Request's permits clause is
     * registered automatically; the cast is unchecked but holds because every permitted class
     * implements Request.
     */
    public static HashMap<String, Class<Request>> initializeRequestMap() {
        HashMap<String, Class<Request>> requests = new HashMap<>();
        for (Class<?> availableRequest : Request.class.getPermittedSubclasses()) {
            requests.put(availableRequest.getSimpleName(), (Class<Request>) availableRequest);
        }
        return requests;
    }

    sealed public interface Message permits Request, Response {}

    sealed public interface Request extends Message permits
            Payment,
            LastTransaction,
            Settlement,
            Cancel,
            ClearKey,
            Status,
            Init {}

    sealed public interface Response extends Message permits
            PaymentResponse,
            LastTransactionResponse,
            StatusResponse,
            ErrorResponse {

        /**
         * The annotation exposes this private method as a property; for example, a StatusResponse
         * serializes with "responseType":"StatusResponse" as its first field.
         */
        @JsonProperty(value = "responseType", index = 0)  // Place responseType as the first field
        private String responseType() {
            return getClass().getSimpleName();
        }

    }

    /*
    ### Requests ###
     */
    public record Payment(
            @NotNull                  String requestType,
            @NotNull
            @Digits(integer = 8, fraction = 0)
            @Min(value = 1)
            @JsonDeserialize(using = StrictStringDeserializer.class)
                                      String amount,
            @NotNull
            @Digits(integer = 12, fraction = 0)
                                      String trackId) implements Request {}


    /* Rejects any JSON value for the amount that is not a string.
     */
    public static class StrictStringDeserializer extends JsonDeserializer<String> {
        /**
         * Example: "amount":"100" is accepted, while "amount":100 is rejected with a mapping error
         * before validation runs.
         */
        @Override
        public String deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonToken token = p.currentToken();

            if (token != JsonToken.VALUE_STRING) {
                throw JsonMappingException.from(p, "Amount field must be a JSON string");
            }

            return p.getValueAsString();
        }
    }

    public record LastTransaction(
            @NotNull                                      String requestType,
            @Digits(integer = 12, fraction = 0)   String trackId ) implements Request {}

    public record Settlement(
            @NotNull                                      String requestType,
            @Digits(integer = 12, fraction = 0)   String trackId ) implements Request {}

    public record Cancel(
            @NotNull                                      String requestType,
            @Digits(integer = 12, fraction = 0)   String trackId ) implements Request {}

    public record ClearKey(
            @NotNull                                      String requestType,
            @Digits(integer = 12, fraction = 0)   String trackId ) implements Request {}

    /**
     * Status and Init carry only the requestType field.
     */
    public record Status(
            @NotNull                                      String requestType) implements Request {}

    public record Init(
            @NotNull                                   String requestType) implements Request {}


    /*
    ### Responses ###
     */
    public record PaymentResponse(@NotNull String message) implements Response {}

    public record LastTransactionResponse(@NotNull String message) implements Response {}

    public record StatusResponse(@NotNull String message) implements Response {}

    public record ErrorResponse(String msg, int code, @NotNull List<String> details) implements Response {
        public ErrorResponse(String msg, int code) {
            this(msg, code, Collections.emptyList());
        }
        /**
         * Example: Error.FAILED_DESERIALIZATION with a list of messages gives msg "Message format
         * incorrect." and code 707.
         */
        public ErrorResponse(Error err, List<String> errorMessages) {
            this(err.msg, err.code, errorMessages);
        }
    }
}
