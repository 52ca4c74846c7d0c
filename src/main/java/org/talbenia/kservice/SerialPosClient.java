/*
 * Talks to a payment terminal over a serial port. init opens the port at 9600 baud, 8 data bits, 1
 * stop bit and no parity, then registers a listener that turns each received text line into a
 * PaymentHandler result. executeRequest writes a request as one JSON line and blocks on the same
 * handler until the listener thread supplies a reply or an error. Replies are paired with requests
 * only by arrival order, with no id linking them. A disconnect event closes the port, sends an
 * error notice to the merchant and shuts the service down.
 */
package org.talbenia.kservice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SerialPosClient {
    private final String comport;
    private SerialPort serialPort;
    private final PaymentHandler handler;
    /**
     * Released once, after the port opens; init waits on it before adding the listener.
     */
    private final CountDownLatch connectedLatch = new CountDownLatch(1);
    private final Logger logger = Logger.getLogger(SerialPosClient.class.getName());
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private final MerchantService merchantService;



    public SerialPosClient(String comport, MerchantService merchantService) {
        this.comport = comport;
        this.handler = new PaymentHandler();
        this.merchantService = merchantService;
    }

    /**
     * Synchronized so two concurrent calls cannot open the port or add listeners at the same time.
     * Any failure, including an unknown port name, is returned as Err(FAILED_INIT) rather than
     * thrown.
     */
    public synchronized PaymentHandler.Result init() {
        try {
            openPort();
            // openPort either counts the latch down or throws, so this await does not hang after a
            // fresh open. If the port was already open, the latch was released by the earlier
            // open.
            connectedLatch.await();
            startPosListener(handler);
            return new PaymentHandler.OkMessage("Initialization successful");
        } catch (Exception e) {
            logger.log(Level.SEVERE , "Failed to initialize serial connection");
            return new PaymentHandler.Err(Error.FAILED_INIT);
        }
    }

    private void openPort()  {
        // An already open port is kept as is, along with its earlier settings.
        if (serialPort != null && serialPort.isOpen()) {
            logger.info("serial port is open");
            return;
        } 

        logger.fine("Opening serial port: " + comport);
        
        // --- Port existence check ---
        SerialPort[] availablePorts = SerialPort.getCommPorts();
        // Names are compared case-insensitively, so "com3" matches "COM3". A missing port fails
        // before any open attempt.
        boolean portExists = Arrays.stream(availablePorts)
                .anyMatch(p -> p.getSystemPortName().equalsIgnoreCase(comport));

        if (!portExists) {
            logger.severe("Invalid COM port");
            throw new IllegalArgumentException("Invalid COM port");
        }

        try {
            serialPort = SerialPort.getCommPort(comport);

            serialPort.setBaudRate(9600);
            serialPort.setNumDataBits(8);
            serialPort.setNumStopBits(1);
            serialPort.setParity(SerialPort.NO_PARITY);
            serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0); // a read waits for the rest of a line

            if (!serialPort.openPort()) {
                throw new IllegalStateException("COM port is busy or cannot be opened");
            }

            logger.info("Serial port opened successfully");
            // This is reached only after openPort returned true, which init's await depends on.
            connectedLatch.countDown();

        } 
        catch (SecurityException e) {
            logger.severe("Permission denied for Pax");
            throw new RuntimeException("Permission denied for COM port", e);
        } 
        catch (Exception e) {
            // Both catch blocks rethrow as RuntimeException, which init turns into
            // Err(FAILED_INIT). The IllegalStateException from a failed open lands here.
            logger.log(Level.SEVERE,"Unexpected serial port error");
            throw new RuntimeException("Failed to open serial port", e);
        }
    }

   public void startPosListener(PaymentHandler handler) {
       // One reader serves every data event, so text it has buffered carries over from one event
       // to the next.
       final BufferedReader reader = new BufferedReader(
               new InputStreamReader(serialPort.getInputStream(), StandardCharsets.UTF_8)
       );

       serialPort.addDataListener(new SerialPortDataListener() {
           @Override
           public int getListeningEvents() {
               return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
           }

           @Override
           public void serialEvent(SerialPortEvent event) {
               switch (event.getEventType()) {
                   case SerialPort.LISTENING_EVENT_TIMED_OUT: {
                       logger.fine("POS idle (timeout) - continuing...");
                       handler.onError(-1, "Response reading timed out");
                       break;
                   }

                   case SerialPort.LISTENING_EVENT_DATA_AVAILABLE: {
                       try {
                           // Blank lines never reach the handler. Each non-blank line becomes one
                           // response offered to a waiting executeRequest.
                           do {
                               String line = reader.readLine();
                               if (line != null && !line.isBlank()) {
                                   logger.info("RX: " + line);
                                   handler.onPosResponse(line);
                               }
                           } while (reader.ready()); // a chunk may hold more than one line
                       } catch (Exception ex) {
                           // A read failure becomes an Err with code -1, so a waiting caller gets
                           // an error instead of blocking.
                           handler.onError(-1, "Read error: " + ex.getMessage());
                       }
                       break;
                   }
                   case SerialPort.LISTENING_EVENT_PORT_DISCONNECTED: {
                       logger.info("POS device disconnected, shutting down service...");
                       // Once the port is closed, isConnected reports false and send fails before
                       // writing.
                       serialPort.removeDataListener();
                       if (serialPort.isOpen()) {
                           serialPort.closePort();
                       }
                       // Notify merchant about error
                       var err = new MessageType.ErrorResponse(Error.POS_DEVICE_DISCONNECTED, Collections.singletonList("Please connect"));
                       // Serialized with Serializer's pretty-printing mapper: the disconnect error
                       // plus a one-item detail list.
                       merchantService.notifyMerchant(Serializer.serializeResponse(err));
                       // Stop service
                       merchantService.shutdownService();
                       break;
                   }

                   default: {
                       logger.warning("Unknown event: " + event.getEventType());
                   }
               }
           }
       });

       logger.fine("POS listener started using SerialPortDataListener");
   }


    public boolean isConnected() {
        // Guard used by send; it is false before the first open and after a disconnect closes the
        // port.
        return serialPort != null && serialPort.isOpen();
    }


    /**
     * Sends the request, then blocks in handler.value() with no timeout until the listener offers
     * a line or an error. Any exception while building or sending returns Err(PAYMENT_FAILED).
     */
    public PaymentHandler.Result executeRequest(MessageType.Request request) {
        try {
            send(buildRequest(request));
            return handler.value();
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Payment failed");
            return new PaymentHandler.Err(Error.PAYMENT_FAILED);
        }
    }

    private byte[] buildRequest(MessageType.Request request) {
        try {
            // Generate JSON
            String json = objectMapper.writeValueAsString(request);

            // Frame with newline
            String framed = json + "\n";
            logger.info("TX: " + framed);
            return framed.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("Failed to build sale frame", e);
        }
    }

    private void send(byte[] data) throws Exception {
        if (!isConnected()) {
            throw new IllegalStateException("Serial port not connected");
        }

        OutputStream out = serialPort.getOutputStream();
        // Flushes so the whole frame is written before executeRequest starts waiting for the
        // reply.
        out.write(data);
        out.flush();
    }

}
