package org.talbenia.kservice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Merchant TCP side. Messages in both directions are framed by a 0x03 byte.
 */
public class MerchantService {
    // Executor service
    final ExecutorService executor;

    final Logger logger = Logger.getLogger(MerchantService.class.getName());

    // Client Socket
    private Socket merchantSocket;

    public MerchantService(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Binds a new server socket on each call and accepts exactly one client. The accepted socket
     * stays open and is kept for notifyMerchant.
     */
    public Socket listen(int port) throws IOException {
        // Create a server socket to listen from incoming connections
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            logger.info("Listening for clients...");

            merchantSocket = serverSocket.accept();
            logger.info("Merchant client connected!");

            return merchantSocket; // Return the created Socket
        }
    }

    public String getRequest(Socket merchantSocket) throws IOException {

        // Create a DataInput stream that is connected to the merchant's socket in order to listen on it.
        DataInputStream received = new DataInputStream(merchantSocket.getInputStream()); // From client


        ByteArrayOutputStream messageBytesStream = new ByteArrayOutputStream();

        byte singleChar;

        // Read byte-by-byte up until the 0x03 terminator.
        // readByte throws an EOFException if the connection is closed by the client.

        while ((singleChar = received.readByte()) != 0x03) {
            messageBytesStream.write(singleChar);
        }

        // The bytes are decoded only once the whole message is in, so multibyte UTF-8 characters
        // are never split. The terminator is left out, and a lone 0x03 yields an empty string.
        return messageBytesStream.toString(StandardCharsets.UTF_8);
    }

    /**
     * Synchronized so that responses from concurrent pool threads never interleave on the socket.
     * SocketException is only logged, while other IOExceptions are rethrown unchecked.
     */
    public synchronized void sendResponse(Socket merchantSocket, String msg) {
        logger.info("MerchantWriter waiting..");

        OutputStream writeStream;
        try {
            writeStream = merchantSocket.getOutputStream();
            logger.info("Sending message to merchant: " + msg);
            // Message, then a newline, then the 0x03 terminator.
            writeStream.write(msg.getBytes(StandardCharsets.UTF_8)); writeStream.write('\n');
            writeStream.write(0x03);
            writeStream.flush();
        } catch (SocketException e) {
            logger.severe("Merchant disconnected, can't send response!");
        } catch (IOException e ){
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends to the socket most recently returned by listen.
     */
    public void notifyMerchant( String message ){
        sendResponse(merchantSocket, message);
    }

    /*
    Closes the merchant socket, stops the executor and exits the process.
     */
    public void shutdownService() {
        try {
            logger.info("Shutting down service");
            if (merchantSocket != null && !merchantSocket.isClosed()) {
                merchantSocket.close();
            }
            executor.shutdownNow();
            // Exit status is 1. If closing the socket throws, neither this exit nor the executor
            // shutdown is reached.
            System.exit(1);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Shutdown error");
        }
    }


}
