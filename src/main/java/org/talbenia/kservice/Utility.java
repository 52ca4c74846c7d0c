/*
 * Static helpers that pretty-print any object as JSON, find the terminal's serial port by its
 * descriptive name, and end the process after the user presses Enter.
 */
package org.talbenia.kservice;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.util.logging.Logger;

public class Utility {
    final static Logger logger = Logger.getLogger(Utility.class.getName());
    public static String _dump(Object o)  {
        // Creates a fresh default mapper on each call, independent of Serializer's configured one.
        ObjectMapper objectMapper = new ObjectMapper();
        String json;
        try {
            json = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(o);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
       return json;
    }

    public static String FindPaxComPort() {
        String paxName = "Virtual Serial Port (PAX)";
        logger.fine("Searching for COM ports..");

        for (var comPort : SerialPort.getCommPorts()) {
            String name = comPort.getDescriptivePortName();
            logger.fine("Found: " + name);

            // Substring match on the descriptive name: the first matching port wins and its system
            // name is returned. If none matches, the method returns null, which callers must
            // check.
            if (name.contains(paxName)) {
                logger.info("Found pax connection");
                return comPort.getSystemPortName(); // COMx
            }
        }
        logger.info("Could not find a PAX device connected.");
        return null;
    }
    public static void die(Error err) {
        logger.info(err.toString());
        logger.info("Press Enter to exit..");
        try {
            // Blocks until one byte arrives on standard input, or returns -1 at once at end of
            // stream. Either way the process then exits with status 1.
            int ignored = System.in.read();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        logger.info("Exiting..");
        System.exit(1);
    }

}
