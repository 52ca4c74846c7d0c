/*
 * Fixed catalogue of service errors, each pairing a readable message with a numeric code from 700
 * to 712. Core passes these constants to Utility.die and to ErrorResponse, which copies msg and
 * code into the reply sent to the merchant.
 */
package org.talbenia.kservice;

public class Error {
    public static final Error UNSPECIFIED_ERROR             = new Error("Unspecified Error"            , 700);
    public static final Error NO_PAX_DEVICE                 = new Error("No pax device found"          , 701);
    public static final Error KSERVICE_NOT_INIT             = new Error("KService service not initialized", 702);
    public static final Error KSERVICE_ALREADY_INIT         = new Error("KService already initialized", 703);
    public static final Error KSERVICE_BUSY                 = new Error("KService service is busy."    , 704);
    public static final Error NO_LAST_TRANSACTION           = new Error("No last transaction stored."  , 705);
    public static final Error INCORRECT_LAST_TRANS_ID       = new Error("Incorrect last transaction trackID.", 706);
    public static final Error FAILED_DESERIALIZATION        = new Error("Message format incorrect."    , 707);
    public static final Error FAILED_INIT                   = new Error("Failed to initialize!"        , 708);
    /**
     * Used by Core when the TCP listener fails before any merchant has connected.
     */
    public static final Error TCP_FAILURE                   = new Error("Issue with the TCP port. Service possibly already running?", 709);
    public static final Error SERVICE_ALREADY_RUNNING       = new Error("Service is already running."       ,710);
    public static final Error PAYMENT_FAILED                = new Error("payment failed"               , 711);
    public static final Error POS_DEVICE_DISCONNECTED       = new Error("pos device disconnected"      , 712);


    public final String msg;
    public final int code;

    /**
     * Public, so callers can build errors beyond the constants; codes are not checked for
     * uniqueness.
     */
    public Error(String msg, int code) {
        this.msg = msg;
        this.code = code;
    }

    @Override
    public String toString() {
        // Example: NO_PAX_DEVICE renders as "701: No pax device found".
        return code + ": " + msg;
    }

}
