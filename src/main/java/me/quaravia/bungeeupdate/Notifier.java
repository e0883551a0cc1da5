/*
 * Background loop that repeatedly tells permitted online players and the console, each if enabled
 * in the configuration, that a newer build exists. The wording depends on whether the Updater has
 * already downloaded that build. After each round it sleeps for the configured interval. start
 * creates the thread on the first call and otherwise resumes it. suspend only raises a flag that
 * the loop checks after each sleep, where it blocks in wait on this object until resume calls
 * notify under the same monitor.
 */
package me.quaravia.bungeeupdate;

import java.util.Collection;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

public class Notifier implements Runnable {
// Declare global variables.
    private Thread thread;
    /**
     * Written from the calling thread and read by the loop thread, hence volatile.
     */
    private volatile boolean suspended = false;
    private ProxyServer proxy;
    private Logger logger;
    private Configuration configuration;
    private Updater updater;
    
// Constructor.
    Notifier(ProxyServer proxy, Logger logger, Configuration configuration, 
         Updater updater) {
        this.proxy = proxy;
        this.logger = logger;
        this.configuration = configuration;
        this.updater = updater;
    }

    @Override
    public void run() {
        try {
 
            while (true) {

                
                // Send message to player if permissions are allowed.
                if (configuration.getBoolean("notify_player")) {
                    Collection<ProxiedPlayer> players = proxy.getPlayers();
                    
                    for (ProxiedPlayer player : players) {

                        if (player.hasPermission("bungeeupdate.notify")) {
                            // Checked per player on every round, so the text switches to the
                            // restart message as soon as the Updater finishes a download.
                            if(updater.isDownloaded()) {
                                player.sendMessage(new ComponentBuilder(
                                        "[BungeeUpdate] An update for BungeeCord is downloaded, "
                                        + "please restart the proxy server.")
                                        .color(ChatColor.WHITE)
                                        .create());
                            } else {
                                player.sendMessage(new ComponentBuilder(
                                        "[BungeeUpdate] An update for BungeeCord is available"
                                        + ", please check ").color(ChatColor.WHITE)
                                        .append(updater.getHttpsURL())
                                        .underlined(true)
                                        .event(new ClickEvent(ClickEvent.Action.OPEN_URL, updater.getHttpsURL()))
                                        .create()); 
                            }
                        }
                    }
                }


                // Send message to console.
                if (configuration.getBoolean("notify_console")) {
                    if(updater.isDownloaded()) {
                        logger.warning("An update for BungeeCord is downloaded, please restart "
                                + "the proxy server.");
                    } else {
                        logger.warning("An update for BungeeCord is available, please check " 
                                + updater.getHttpsURL());
                    }
                }


                // Set the notifier frequency.
                int timeout = (10 * 60 * 1000);
                if (configuration.getInt("notifier") > 0)
                    timeout = (configuration.getInt("notifier") * 60 * 1000);

                Thread.sleep(timeout);

// Wait while suspended so the user can resume the notifier.
                synchronized(this) {
                    while (suspended)
                        wait();
                }
            }
// If interrupted, warn the user to restart the server.
        } catch (InterruptedException e) {
            logger.warning("Notifier was interrupted, please restart the proxy server.");
            logger.warning("Notifier was exited, please restart the proxy server.");
        }
    }

    private boolean isStarted() {
        return thread != null;
    }

    private boolean isSuspended() {
        return suspended;
    }
    
    private boolean isRunning() {
        if (isStarted())
            return !isSuspended();
        return false;
    }
    
    // Starts the thread the first time, resumes it afterwards.
    void start() {
        // Does nothing while running, so a second call never creates a second thread.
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

    /**
     * Synchronized because notify needs the monitor that the run loop waits on.
     */
    private synchronized void resume() {
        suspended = false;
        notify();
    }
}
