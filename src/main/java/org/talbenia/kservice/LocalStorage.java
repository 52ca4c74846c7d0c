/*
 * Resolves a Kservice folder under the LOCALAPPDATA environment variable and creates it, including
 * parents, when absent.
 */
package org.talbenia.kservice;

import java.io.File;
import java.nio.file.Path;

public class LocalStorage {
    public static final Path appDataPath = Path.of(System.getenv("LOCALAPPDATA"), "Kservice");

    public static void setupAppDataFolder() {
        File dir = appDataPath.toFile();
        if (!dir.exists()) {
            var ignored = dir.mkdirs();
        }
    }
}
