/*
 * Links the merchant-facing TCP side to the serial POS client. Begin creates a MerchantService and
 * a SerialPosClient, then serviceLoop accepts one merchant connection at a time on port 5638. Each
 * message is read on the loop thread and handed to the shared executor, where handleIncoming
 * deserializes it, execute routes it to the POS client, and processResult turns the outcome into
 * the JSON reply. Every request type except Init is answered with an error until the POS client
 * reports that it is connected.
 */
package org.talbenia.kservice;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Core {

    // Executor-Service
    static final ExecutorService executor = Executors.newCachedThreadPool();

    // Logger
    final Logger logger = Logger.getLogger(getClass().getName());

    // Comport
    private final String comport;

    // Subcomponents
    SerialPosClient  serialPosClient;
    MerchantService merchantService;

    // Flag for if connected
    boolean is_connected = false;

    public Core(String comport) {
        this.comport = comport;
    }

    /**
     * Used when no port is configured; Utility.die is called with NO_PAX_DEVICE if the search
     * returns null.
     */
    public Core () {
        // Find comport
        this.comport = Utility.FindPaxComPort();

        // Handle not found
        if (comport == null) {
            Utility.die(Error.NO_PAX_DEVICE);
        }
    }

	/**
	 * Must be called once after construction; subcomponents are created here, so serviceLoop would
	 * fail validation if called directly.
	 */
	public void Begin() throws InterruptedException {
        try {
            // Init the service
            merchantService = new MerchantService(executor);

            // Init the POS client
            serialPosClient = new SerialPosClient(comport, merchantService);

            // Handle incoming
            serviceLoop();

        } catch (Exception e) {
            // On any failure the shared executor is shut down and given up to 3 seconds to finish
            // queued handlers; an interrupted wait propagates as InterruptedException.
            logger.severe("The system encountered an error!");
            logger.severe("Awaiting termination");
            executor.shutdown();
            if (executor.awaitTermination(3, TimeUnit.SECONDS)) {
                logger.info("Terminated gracefully.");
            }
        }
    }

    /**
     * The outer loop never exits normally: after a merchant disconnects, it goes back to listen()
     * for the next one.
     */
    void serviceLoop() throws IOException {
        // Validation
        if (serialPosClient == null || merchantService == null) {
            Utility.die(Error.KSERVICE_NOT_INIT);
        }

        // Handle incoming
        while (true) {
            // Connect to merchant's client
            try (Socket socket = merchantService.listen(5638)) { // Get ClientSocket from the listen method
                logger.info("Merchant connected..");
                // Set only once a socket has been accepted.
                is_connected = true;

                // Handle incoming
                while (true) {

                    // Blocks until a 0x03-terminated message arrives; an EOFException ends the
                    // inner loop, and try-with-resources closes the socket.
                    String message = merchantService.getRequest(socket);

                    logger.info("Message received.");
                    logger.info("Message:\n" + message);

                    // Handle incoming and respond (sending to the merchant's socket)
                    executor.submit(() -> handleIncoming(socket, message));
                }
            } catch (EOFException ignored) {
                // Regular disconnection. Connection to the merchant was closed from their side.
                logger.info("Merchant closed connection from their side.");
            } catch (IOException e) {
                // Example: if port 5638 is already bound on the first listen, is_connected is
                // false and the service dies with TCP_FAILURE. After an EOF disconnect the flag
                // stays true, so a later listen failure is logged and retried.
                if (!is_connected) {
                    // Failed to create on first try
                    Utility.die(Error.TCP_FAILURE);
                } else {
                    // Connected with issues.
                    logger.warning("Problem with the TCP Socket, disconnected." );
                    logger.log(Level.FINE, e.getMessage(), e);
                    is_connected = false;
                }
            }
        }
    }

    /**
     * Runs on an executor thread. Any exception during deserialization or execution is answered on
     * the same socket with a FAILED_DESERIALIZATION error.
     */
    void handleIncoming(Socket socket, String jsonRequest) {
        // Handle Request & Send to the terminal
        // Non-Init requests are rejected until the POS client is connected.

        try {
            // Deserialize request
            String serializedResponse = switch (Serializer.deserializeRequest(jsonRequest)) {
                // Failed
                case Serializer.FailedDeserialization failed -> Serializer.serializeResponse(
                        new MessageType.ErrorResponse(
                                Error.FAILED_DESERIALIZATION,
                                failed.errorMessages()
                        )
                );

                // Success.. Execute the request, respond with the results.
                case Serializer.SuccessfulDeserialization(MessageType.Request request) -> execute(request);
            };

            // Respond
            merchantService.sendResponse(socket, serializedResponse);

        } catch (Exception e) {
            logger.severe("Error while handling request.");
            merchantService.sendResponse(
                    socket,
                    Serializer.serializeResponse(
                            new MessageType.ErrorResponse(
                                    Error.FAILED_DESERIALIZATION,
                                    Collections.singletonList("Error while handling request.")
                            )
                    )
            );
        }
    }

    /**
     * Init first runs the POS client's own init, and only on OkMessage forwards the Init request
     * itself; an Err from init is returned as an error response.
     */
    private String execute(MessageType.Request request) {
        return switch (request) {

            case MessageType.Init init -> {
                PaymentHandler.Result initResult = serialPosClient.init();
                yield switch (initResult) {
                    // Failed to Initialize service
                    case PaymentHandler.Err(String errMsg, int errCode) -> Serializer.serializeResponse(new MessageType.ErrorResponse(
                            errMsg,
                            errCode
                    ));

                    case PaymentHandler.OkMessage ignored -> processResult(serialPosClient.executeRequest(init));

                    // Reached only if init returns a Result variant other than Err or OkMessage.
                    default -> throw new IllegalStateException("Unexpected value: " + initResult);
                };
            }

            // Covers every non-Init request; these need an already connected POS client.
            default -> {
                if (serialPosClient.isConnected()) {
                    yield processResult(serialPosClient.executeRequest(request));
                } else {
                    yield Serializer.serializeResponse(new MessageType.ErrorResponse(
                            Error.KSERVICE_NOT_INIT,
                            Collections.singletonList("Please Initialize")
                    ));
                }
            }
        };
    }

    /**
     * The switch has no default, so these three variants cover every permitted Result type; adding
     * one breaks compilation here until it is handled.
     */
    private String processResult(PaymentHandler.Result r) {
        return switch (r) {
            case PaymentHandler.Err (String errMsg, int errCode) ->
                Serializer.serializeResponse(new MessageType.ErrorResponse(
                        errMsg,
                        errCode
                ));

            // Carries a ready-made Response record that is serialized unchanged.
            case PaymentHandler.response (var response) ->
                Serializer.serializeResponse(response);

            case PaymentHandler.OkMessage (String msg) ->
                Serializer.serializeResponse(new MessageType.StatusResponse(msg));
        };
    }
}
