/*
 * Hands results from the serial listener thread to a thread waiting in value(), through a
 * SynchronousQueue that holds no elements. Each offer succeeds only if a taker is already waiting
 * or arrives within one second. onError and onPosResponse are the producers and value() is the
 * consumer, so a caller should be waiting before the device answers.
 */
package org.talbenia.kservice;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class PaymentHandler {

    /**
     * With no capacity, a result that nobody takes within an offer's one-second wait is lost.
     */
    private final SynchronousQueue<Result> resultQueue = new SynchronousQueue<>();
    private final Logger logger = Logger.getLogger(PaymentHandler.class.getName());

    /**
     * Reads the app name from KSERVICE_APPNAME, falls back to a fixed default, and only logs it.
     */
    public PaymentHandler () {
        var KServiceAppnameEnv = System.getenv("KSERVICE_APPNAME");
        String APPNAME = KServiceAppnameEnv != null ? KServiceAppnameEnv : "com.knet.kservice";
        logger.fine("APPNAME: "+APPNAME);
    }

    public Result value() {
        try {
            // Blocks with no timeout until a callback offers a result.
            return resultQueue.take();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
    public sealed interface Result permits response, OkMessage, Err {
    }
    public record OkMessage(String message) implements Result {
    }
    public record Err(String errMsg, int errCode) implements Result {
        /**
         * Copies message and code from an Error constant, as in Err(Error.FAILED_INIT).
         */
        Err (Error err) {
            this(err.msg, err.code);
        }
    }
    public record response(String value) implements Result {
    }

    public void onError(int errCode, String errMsg) {
        logger.info("Transaction error");
        logger.info("Code: "+errCode);
        logger.info("Message: "+ errMsg);
        try {
            // The boolean returned by offer is ignored, so an error with no waiting taker is
            // dropped after one second.
            resultQueue.offer(new Err(errMsg, errCode), 1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

    }

    public void onPosResponse(String rawResponse) {
        try {
            resultQueue.offer(new response(rawResponse), 1, TimeUnit.SECONDS); // a line no request takes is dropped
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
