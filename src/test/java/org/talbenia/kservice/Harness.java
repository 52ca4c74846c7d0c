package org.talbenia.kservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/*
Starts the PAX terminal stand-in (stubs/pax-terminal) at /dev/ttyPAX, and speaks to the service as a merchant does.
 */
class Harness {

    static Process startPaxTerminal() throws IOException {
        Process pax = new ProcessBuilder("python3", "stubs/pax-terminal").redirectErrorStream(true).start();
        String ready = new BufferedReader(new InputStreamReader(pax.getInputStream())).readLine();
        if (ready == null || !ready.contains("ready")) {
            throw new IllegalStateException("PAX terminal stand-in did not start: " + ready);
        }
        return pax;
    }

    // Connects to port 5638 once the service listens there; a response that never comes fails the test.
    static Socket connectMerchant() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                Socket merchant = new Socket("127.0.0.1", 5638);
                merchant.setSoTimeout(20_000);
                return merchant;
            } catch (ConnectException e) {
                if (attempt == 100) throw e;
                Thread.sleep(200);
            }
        }
    }

    // Sends one request ended by 0x03 and reads the response up to its 0x03.
    static JsonNode ask(Socket merchant, String request) throws IOException {
        merchant.getOutputStream().write((request + "\u0003").getBytes(StandardCharsets.UTF_8));
        return read(merchant);
    }

    static JsonNode read(Socket merchant) throws IOException {
        InputStream in = merchant.getInputStream();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != 0x03) {
            if (b < 0) throw new IOException("Connection closed before 0x03");
            response.write(b);
        }
        return new ObjectMapper().readTree(response.toString(StandardCharsets.UTF_8));
    }
}
