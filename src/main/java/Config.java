/*
 * Holds the launcher's fixed settings: its name, download URLs built from one server base, local
 * file names, the per-user folder, logo size and Swing colors.
 */
package main.java;

import java.awt.Color;
import java.io.File;

/**
 * All colors / graphics and overall "vibe"
 * can be changed in this class.
 */

public class Config {

    public static final String NAME = "ZephyrX";
    /**
     * Folder name that HOME_PATH places directly under user.home.
     */
    public static final String PATH_NAME = ".zephyrx";

    /**
     * Base address of the download server, set with -Dlauncher.server=http://host:port.
     */
    public static final String SERVER_URL = System.getProperty("launcher.server", "http://203.0.113.10");
    public static final String CLIENT_URL = SERVER_URL + "/downloads/zephyrx-client.jar";
    public static final String CACHE_URL = SERVER_URL + "/downloads/zephyrx-cache.zip";
    public static final String JDK11_URL = SERVER_URL + "/downloads/jdk-11.zip";

    /**
     * Local names differ from the remote file names in the URLs above.
     */
    public static final String FILE_NAME = "ZephyrX.jar";
    public static final String CACHE_FILE_NAME = "ZephyrX.zip";
    public static final String JAVA_FILE_NAME = "jdk11.zip";

    /**
     * Per-user directory inside the home folder.
     */
    public static String HOME_PATH = System.getProperty("user.home") + File.separator + PATH_NAME + File.separator;

    /**
     * Logo dimensions in pixels.
     */
    public static final int LOGO_WIDTH = 650;

    public static final int LOGO_HEIGHT = 150;

    /**
     * Simple foreground and background swing colors, self explanatory.
     */
    public static final Color FOREGROUND = Color.RED;
    public static final Color BACKGROUND = Color.DARK_GRAY;

}
