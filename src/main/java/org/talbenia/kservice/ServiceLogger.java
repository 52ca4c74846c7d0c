package org.talbenia.kservice;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ServiceLogger {

    // The service's own loggers; held here so that their level is kept.
    static final Logger serviceLogger = Logger.getLogger("org.talbenia");

    /*
    Logs to the console and to kservice.log in the app-data folder.
    The service's FINE messages show when KSERVICE_DEBUG is set.
     */
    public static void setup() throws IOException {
        Logger root = Logger.getLogger("");

        // Opened in append mode, so each start adds to kservice.log rather than replacing it; the
        // app-data folder must already exist.
        FileHandler fileHandler = new FileHandler(LocalStorage.appDataPath.resolve("kservice.log").toString(), true);
        fileHandler.setFormatter(new SimpleFormatter());
        root.addHandler(fileHandler);

        Level level = System.getenv("KSERVICE_DEBUG") != null ? Level.FINE : Level.INFO;
        serviceLogger.setLevel(level);
        // Handlers filter by level too, and the default console handler passes only INFO and up,
        // so without this FINE never shows.
        for (Handler handler : root.getHandlers()) {
            handler.setLevel(level);
        }
    }
}
