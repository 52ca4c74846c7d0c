/*
 * Turns incoming JSON text into validated request objects, and turns response objects or JSON
 * strings back into pretty-printed JSON. deserializeRequest parses the text to a tree and picks
 * the concrete request class from the requestType field via MessageType.availableRequestTypes. It
 * then binds the tree to that class with a strict mapper and runs Bean Validation on the result.
 * Each failure in deserializeRequest comes back as a FailedDeserialization holding readable
 * messages, while the serializers rethrow Jackson errors unchecked. The mapper and the validator
 * are static and shared by all calls.
 */
package org.talbenia.kservice;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;

public class Serializer {
    /**
     * ParameterMessageInterpolator formats constraint messages without needing an
     * expression-language implementation.
     */
    private final static ValidatorFactory validatorFactory = Validation.byDefaultProvider()
            .configure()
            .messageInterpolator(new ParameterMessageInterpolator())
            .buildValidatorFactory();
    private final static Validator validator = validatorFactory.getValidator();

    static {
        // The factory is static and lives for the whole process, so it is closed at JVM shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(validatorFactory::close));
    }

    // Pre-configured ObjectMapper for JSON Processing
    final static ObjectMapper objectMapper = new ObjectMapper()
            .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
            .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);


    private final static Logger logger = Logger.getLogger(Serializer.class.getName());

    // --- Result Wrappers ---
    
    public sealed interface DeserializationResult 
    permits SuccessfulDeserialization, FailedDeserialization {}
    
    public record SuccessfulDeserialization(MessageType.Request request) 
    implements DeserializationResult {}
    
    public record FailedDeserialization(List<String> errorMessages) implements DeserializationResult {
        public FailedDeserialization(String errorMessage) {
            this(Collections.singletonList(errorMessage));
        }
    }

    /**
     * Deserializes and validates a JSON request string.
     */
    public static DeserializationResult deserializeRequest(String jsonRequest) {
        try {
            // The strict mapper rejects duplicate keys while parsing: {"a":1,"a":2} throws
            // JsonParseException here. It also rejects unknown properties when binding below.
            JsonNode root = objectMapper.readTree(jsonRequest);

            // requestType is read first because it decides which class to bind. A missing key and
            // an explicit JSON null both fail.
            JsonNode requestTypeNode = root.get("requestType");
            if (requestTypeNode == null || requestTypeNode.isNull()) {
                return new FailedDeserialization("requestType must not be null.");
            }

            // asText turns a numeric requestType into text, so 5 is looked up as "5".
            String requestType = requestTypeNode.asText();

            Class<MessageType.Request>  requestClass = MessageType.availableRequestTypes.get(requestType);

            if (requestClass == null) {
                return new FailedDeserialization("requestType does not match any known request type.");
            }

            // Convert JSON to typed request
            MessageType.Request result = objectMapper.treeToValue(root, requestClass);

            // Validate using JSR-380
            Set<ConstraintViolation<MessageType.Request>> violations = validator.validate(result);

            if (violations.isEmpty()) {
                logger.fine("Validation success for request: " + requestClass.getSimpleName());
                return new SuccessfulDeserialization(result);
            }

            // Each violation becomes "path: message". Order follows the set's iteration and is not
            // fixed.
            List<String> errorMessages = violations.stream()
                    .map(v -> v.getPropertyPath() + ": " + v.getMessage())
                    .collect(Collectors.toList());

            return new FailedDeserialization(errorMessages);

        } catch (JsonParseException e) {
            // Duplicate keys are told apart from other syntax errors only by the word "duplicate"
            // in Jackson's message.
            String msg = e.getOriginalMessage().toLowerCase().contains("duplicate")
                    ? "Duplicate keys found in JSON."
                    : "Invalid JSON format.";
            return new FailedDeserialization(msg);

        } catch (JsonMappingException e) {
            if (e.getPath() != null && !e.getPath().isEmpty()) {
                // Only the outermost step of the path is reported, so a bad nested value names its
                // top-level property.
                String fieldName = e.getPath().getFirst().getFieldName();
                return new FailedDeserialization("Invalid or unknown field: " + fieldName);
            }
            return new FailedDeserialization("Invalid JSON structure.");

        } catch (Exception e) {
            // Any other exception collapses to one generic message with no detail.
            return new FailedDeserialization("Unexpected error.");
        }
    }

    /**
     * Serializes a Response object into a pretty-printed JSON string.
     */
    public static String serializeResponse(MessageType.Response response) {
        try {
            // Uses the strict mapper; its deserialization settings do not affect writing.
            return objectMapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(response);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String serializeResponse(String response)  {
        try {
            // Reparses a raw JSON string and rewrites it indented. Invalid JSON, or a duplicate
            // key under the strict mapper, surfaces as an unchecked exception.
            return objectMapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(objectMapper.readTree(response));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

}
