/*
 * Background loop that reads the running proxy's build number from its version string and asks the
 * Jenkins JSON API for the newest build number. When the newest number is higher, it optionally
 * downloads the last successful jar and asks the plugin to start the Notifier. Results are kept in
 * volatile fields that the command's status page and the Notifier read from other threads. Thread
 * control mirrors the Notifier: start creates or resumes the thread, and suspend sets a flag that
 * the loop honours after each sleep.
 */
package me.quaravia.bungeeupdate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.config.Configuration;

class Updater implements Runnable {

    // Thread state; suspend and resume instead of stopping.
    private Thread thread;
    private volatile boolean suspended = false;
    
    // Get these instances from BungeeUpdate.
    private BungeeUpdate plugin;
    private ProxyServer proxy;
    private Logger logger;
    private Configuration configuration;
    
    // Has defaults.
    private volatile int currentBuild = 0;
    private volatile int latestBuild = 0;
    private volatile Timestamp lastRun;
    /**
     * Overwritten by jenkins_url whenever that key is set. Paths are appended without a separator,
     * so the value must end with a slash.
     */
    private String httpsURL = "https://ci.md-5.net/job/BungeeCord/";
    private File dataFolder;
    /**
     * Once true it is never reset, so later rounds skip downloading even after a newer build
     * appears.
     */
    private volatile boolean downloaded = false;

// Constructor.
    Updater(BungeeUpdate plugin, ProxyServer proxy, 
            Logger logger, Configuration configuration, File dataFolder) {
        
        this.plugin = plugin;
        this.proxy = proxy;
        this.logger = logger;
        this.configuration = configuration;
        this.dataFolder = dataFolder;
    }

// Returns the latest BungeeCord jenkins build.
    private int getLatestJenkins() throws IOException {
        
// Set config jenkins_url if not null else proceed with default.
        if (configuration.getString("jenkins_url") != null)
            httpsURL = configuration.getString("jenkins_url");
        
        // The cast means a non-https URL throws ClassCastException, which run catches as a
        // RuntimeException.
        URL myUrl = new URL(httpsURL + "api/json?pretty=true");
        
        HttpsURLConnection conn = (HttpsURLConnection) myUrl.openConnection();
        InputStream is = conn.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        String response;

// Joining lines from buffered reader into a workable String.
        try (BufferedReader br = new BufferedReader(isr)) {
            response = br.lines().collect(Collectors.joining());
        }

        JsonParser jsonParser = new JsonParser();
        JsonElement jsonTree = jsonParser.parse(response);
        // Returns the number of the first entry in builds, which the code treats as the newest.
        // Any other JSON shape yields 0, which is never above the current build.
        if (jsonTree.isJsonObject()) {
            JsonObject jsonObject = jsonTree.getAsJsonObject();
            JsonElement buildsElement = jsonObject.get("builds");
            if (buildsElement.isJsonArray()) {
                JsonArray buildsArray = buildsElement.getAsJsonArray();
                JsonElement buildElement = buildsArray.get(0);
                if (buildElement.isJsonObject()) {
                    JsonObject buildObject = buildElement.getAsJsonObject();
                    return buildObject.get("number").getAsInt();
                }
            }
        }

        return 0;
    }

// Autodownloads the latest jar build from Jenkins
// and places it in the server's root folder
    private void autoDownload() {

// Use the configured file name, else the default.
        String targetFileName = "BungeeCord-new";
        if (configuration.getString("file_name") != null)
            targetFileName = configuration.getString("file_name");

        // Resolves two levels above the plugin data folder. With the default name the file is
        // BungeeCord-new.jar, replaced if already present.
        File target = new File(dataFolder.getParentFile().getParentFile(), targetFileName + ".jar");
        

        if (!downloaded) {
            try {

                if (configuration.getString("jenkins_url") != null)
                        httpsURL = configuration.getString("jenkins_url");

                // Fetches the last successful build rather than the exact number compared in run,
                // so the downloaded jar can differ from latestBuild.
                URL artifactURL = new URL(httpsURL + "lastSuccessfulBuild/artifact/bootstrap/target/BungeeCord.jar");
                try (InputStream in = artifactURL.openStream()) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }

                // Set only after the copy completes, so a failure is just logged and retried on
                // the next outdated round.
                downloaded = true;
                logger.info("Auto-download complete!");

            } catch (Exception e) {
                logger.info("Auto-download failed: " + e.getMessage());
            }
        }

    }

    @Override
// Compares current build with Jenkins' latest build.
    public void run() {
        try {
            while (true) {

// Try to parse current build, else log unable to check.
                try {
                    // Takes the fifth colon-separated field of the proxy version. Too few fields
                    // or a non-numeric value throws a RuntimeException caught below, which skips
                    // this round.
                    currentBuild = Integer.parseInt(proxy.getVersion().split(":")[4]);

                    latestBuild = getLatestJenkins();

// Assign last run for command status.
                    lastRun = new Timestamp(System.currentTimeMillis());

// If outdated, start notifier.
                    if (latestBuild > currentBuild) {

                        if(configuration.getBoolean("auto_download"))
                            autoDownload();

                        // Called on every outdated round; startNotifier reuses one Notifier, so
                        // repeated calls never add threads.
                        plugin.startNotifier();
                    }

                } catch (IOException | RuntimeException e) {
                    logger.warning("[BungeeUpdate] Failed getting latest build: "
                            + e.getMessage());
                }

                                    
// Set the updater frequency.
                int timeout = (12 * 60 * 60 * 1000);
                if (configuration.getInt("timeout") > 0)
                    timeout = (configuration.getInt("timeout") * 60 * 1000);

                Thread.sleep(timeout);

// Wait while suspended so the user can resume the updater.
                synchronized(this) {
                    while (suspended)
                        wait();
                }
            }
// If interrupted, warn the user to restart the server.
        } catch (InterruptedException e) {
            logger.warning("Updater was interrupted, please restart the proxy server.");
            logger.warning("Updater was exited, please restart the proxy server.");
        }
    }


    int getCurrentBuild() {
        return currentBuild;
    }

    int getLatestBuild() {
        return latestBuild;
    }

    Timestamp getLastRun() {
        return lastRun;
    }

    private boolean isStarted() {
        return thread != null;
    }

    private boolean isSuspended() {
        return suspended;
    }
    
    boolean isRunning() {
        if (isStarted())
            return !isSuspended();
        return false;
    }
    
    // Starts the thread the first time, resumes it afterwards.
    void start() {
        if (!isRunning()) {
            if (!isStarted()) {
                thread = new Thread(this);
                thread.start();
            } else
                resume();
        }
    }

    void suspend() {
        if (isRunning())
            suspended = true;
    }

    private synchronized void resume() {
        suspended = false;
        notify();
    }

    boolean isDownloaded() {
        return downloaded;
    }

    String getHttpsURL() {
        return httpsURL;
    }
}
