/*
 * Starts the service: it prepares the local app-data folder and logging, logs a start banner, then
 * builds a Core and runs it. The serial port comes from the KSERVICE_COMPORT environment variable
 * when it is set, and is otherwise detected by Core itself.
 */
package org.talbenia;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.talbenia.kservice.Core;
import org.talbenia.kservice.LocalStorage;
import org.talbenia.kservice.ServiceLogger;

public class Main {
    static final String VERSION = "v0.0.1";

    // Logger
    static final Logger logger = Logger.getLogger(Main.class.getName());

	public static void main(String[] args) throws Exception {

        // Set up
        LocalStorage.setupAppDataFolder();
        // Runs after the folder is created and before hello(), so the banner and version lines go
        // through the logging that setup configures.
        ServiceLogger.setup();

        // Hello
        hello();

        // Env variables
		var comportArg = System.getenv("KSERVICE_COMPORT");
        var is_debug   = System.getenv("KSERVICE_DEBUG");

        // Start
		try {
            if (comportArg != null) {
                logger.log(Level.INFO, () -> "Comport: " + comportArg);
            }
            // A given port name is trimmed, so a value such as " COM3 " becomes "COM3"; without
            // one, the no-arg constructor searches for the port.
            Core core = (comportArg != null) ? new Core(comportArg.trim()) : new Core();
            core.Begin();
		} catch (Exception e) {
			// Any exception from building or running Core ends here; only this fixed message is
			// logged and main then returns.
			logger.log(Level.SEVERE, "The system encountered an error!");
		}
	}

	public static void hello() {
        // Text block; the \\ pairs print as single backslashes and \s keeps trailing spaces that
        // would otherwise be stripped.
        String banner = """
               Starting service..
               $$\\   $$\\       $$\\   $$\\       $$$$$$$$\\       $$$$$$$$\\\s
               $$ | $$  |      $$$\\  $$ |      $$  _____|      \\__$$  __|
               $$ |$$  /       $$$$\\ $$ |      $$ |               $$ |  \s
               $$$$$  /        $$ $$\\$$ |      $$$$$\\             $$ |  \s
               $$  $$<         $$ \\$$$$ |      $$  __|            $$ |  \s
               $$ |\\$$\\        $$ |\\$$$ |      $$ |               $$ |  \s
               $$ | \\$$\\       $$ | \\$$ |      $$$$$$$$\\          $$ |  \s
               \\__|  \\__|      \\__|  \\__|      \\________|         \\__|
        """;

        // Hello
        logger.info(banner);
        logger.info("VERSION " + VERSION);

        // Print local path
        logger.fine("Service local path: " + LocalStorage.appDataPath);

        // Print Build Type:
        logger.fine("build type: " + System.getProperty("debug.flag", "def"));
    }

}
