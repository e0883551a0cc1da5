/*
 * Plugin entry point that, on enable, copies the bundled config.yml into the data folder if it is
 * absent, loads it as YAML, builds the Updater and registers the /bungeeupdate command. The
 * Updater is started at once only when auto_start is true. The Notifier is created lazily through
 * startNotifier, which the Updater calls when it finds a newer build, so this class holds the
 * single shared Notifier. On disable both background threads are suspended and the command is
 * unregistered.
 */
package me.quaravia.bungeeupdate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class BungeeUpdate extends Plugin {
// Declare global variables.
    private Logger logger;
    private Configuration configuration;
    private Updater updater;
    private Notifier notifier;
    private PluginManager pluginManager;
    private UpdateCommand command;

// Load configuration.
    private File loadConfiguration() {

// Check and create data folder.
        if (!getDataFolder().exists())
            getDataFolder().mkdir();
        
        File file = new File(getDataFolder(), "config.yml");
        
// Create config.yml if it doesn't exist.
        if (!file.exists()) {
            // Files.copy without options fails if the target already exists, which the exists
            // check above prevents. A copy failure is only printed, and the path is returned
            // either way.
            try (InputStream in = getResourceAsStream("config.yml")){
                Files.copy(in, file.toPath());
            } catch (IOException e) {e.printStackTrace();}
        }
        return file;
    }

    @Override
    public void onEnable() {

// Get logger and load config.
        logger = getLogger();
        // Any failure here, including a null configuration, skips creating the updater and the
        // command and leaves those fields null, which onDisable checks for.
        try {
            configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(loadConfiguration());
            
            if (configuration == null)
                throw new Exception("Configuration was invalid.");
            
// Register updater.
            updater = new Updater(this, getProxy(), logger, configuration, getDataFolder());
            if(configuration.getBoolean("auto_start"))
                updater.start();

// Register /bungeeupdate command.
            command = new UpdateCommand(logger, updater);
            pluginManager = getProxy().getPluginManager();
            pluginManager.registerCommand(this, command);

            logger.info("Successfully enabled!");
            
        } catch (Exception e) {logger.severe("Cannot load configuration: " + e.getMessage());}
    }

// Creates the notifier once and starts or resumes it.
    void startNotifier() {
        // Reusing one Notifier means repeated calls from the Updater thread never create extra
        // threads, and start does nothing while the Notifier is already running.
        if (notifier == null)
            notifier = new Notifier(getProxy(), getLogger(), configuration, updater);
        notifier.start();
    }

    @Override
    public void onDisable() {

// Suspend the updater and notifier threads, and unregister commands.
        if (updater != null)
            updater.suspend();
        if (notifier != null)
            notifier.suspend();
        if (command != null)
            pluginManager.unregisterCommand(command);

        logger.info("Disabled!");
    }
}
