// Stand-in for the host server's startup utility: runs product start/stop commands through sh, and keeps the started parent products in a file.
package com.manageengine.ads.startup.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StartupUtil {

    private static final Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Runs the command line with sh -c and logs its output. A leading "cmd /c" is dropped, and a
     * command that starts with a .bat file runs that file with sh (the .bat files here are shell scripts).
     */
    public static void executeCommand(String command) {
        String line = command.trim().replaceFirst("(?i)^cmd(\\.exe)?\\s+/c\\s+", "");
        if (line.matches("(?i)^(\"[^\"]*\\.bat\"|[^\\s\"]*\\.bat)(\\s.*)?$")) {
            line = "sh " + line;
        }
        try {
            Process process = new ProcessBuilder("sh", "-c", line).redirectErrorStream(true).start();
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String text = out.readLine(); text != null; text = out.readLine()) {
                    logger.log(Level.INFO, text);
                }
            }
            logger.log(Level.INFO, "Command {0} exited with {1}", new Object[] {line, process.waitFor()});
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in running " + line, e);
        }
    }

    private static synchronized void updateParentProducts(String productTagName, boolean add) {
        try {
            File file = new File(System.getProperty("server.home"), "conf/host/parent-products.txt");
            List<String> tags = file.exists() ? new ArrayList<>(Files.readAllLines(file.toPath())) : new ArrayList<>();
            tags.remove(productTagName);
            if (add) {
                tags.add(productTagName);
            }
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), tags);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in updating the parent products", e);
        }
    }

    /** Lists the product in conf/host/parent-products.txt (one tag a line). */
    public static void addParentProduct(String productTagName) {
        updateParentProducts(productTagName, true);
    }

    public static void removeParentProduct(String productTagName) {
        updateParentProducts(productTagName, false);
    }
}
