// Stand-in for the BungeeCord proxy (net.md-5:bungeecord-proxy), which no registry serves here.
// It loads plugins/ through the API's own PluginManager and reads console lines from standard input;
// the README lists its words. Whatever a sender is sent is logged with its name. Members that nothing calls throw.

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {
    private final File folder;
    private final int build;
    private final Logger logger = Logger.getAnonymousLogger();
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final CommandSender console = sender(CommandSender.class, "CONSOLE", null);
    /**
     * Only isLogCommands answers here, always with false; every other ProxyConfig method throws,
     * where the real proxy answers each from its config.yml.
     */
    private final ProxyConfig config = (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(),
            new Class<?>[] {ProxyConfig.class}, (p, method, args) -> method.getName().equals("isLogCommands") ? Boolean.FALSE : no());

    // The proxy runs in folder, as build number build.
    public StandInProxy(File folder, int build) {
        this.folder = folder;
        this.build = build;
    }

    // Usage: StandInProxy <build>, in the server folder.
    public static void main(String[] args) throws IOException {
        StandInProxy proxy = new StandInProxy(new File("."), Integer.parseInt(args[0]));
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                if (!proxy.console(line))
                    break;
            } catch (RuntimeException e) {
                proxy.logger.warning("Cannot run \"" + line + "\": " + e);
            }
        }
        System.exit(0);
    }

    // Loads and enables the plug-ins, as the proxy does on start.
    public void start() {
        setInstance(this);
        pluginManager.detectPlugins(getPluginsFolder());
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    // Runs one console line; answers false after end.
    public boolean console(String line) {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "join":
                String[] join = line.split(" ");
                players.put(join[1], sender(ProxiedPlayer.class, join[1], Arrays.asList(join).subList(2, join.length)));
                break;
            case "as":
                if (!pluginManager.dispatchCommand(players.get(words[1]), words[2]))
                    logger.info("Unknown command: " + words[2]);
                break;
            case "tab":
                List<String> suggestions = new ArrayList<>();
                pluginManager.dispatchCommand(players.get(words[1]), words[2], suggestions);
                Collections.sort(suggestions);
                logger.info("Suggestions: " + suggestions);
                break;
            // Here end only calls each plug-in's onDisable and returns, where the real proxy's end
            // command stops the whole proxy and exits.
            case "end":
                for (Plugin plugin : pluginManager.getPlugins())
                    plugin.onDisable();
                return false;
            default:
                if (!pluginManager.dispatchCommand(console, line))
                    logger.info("Unknown command: " + line);
        }
        return true;
    }

    // A console (permissions null: all) or a player.
    private <T> T sender(Class<T> type, String name, Collection<String> permissions) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            switch (method.getName()) {
                case "getName":
                    return name;
                case "hasPermission":
                    return permissions == null || permissions.contains(args[0]);
                // A message is only logged under the sender's name here, where the real proxy
                // delivers it to the player's client or prints it on its console.
                case "sendMessage":
                    logger.info(name + ": " + text(args[0]));
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }));
    }

    // A message as plain text, each new click event shown behind its text.
    private static String text(Object message) {
        if (message instanceof String)
            return ChatColor.stripColor((String) message);
        StringBuilder text = new StringBuilder();
        ClickEvent shown = null;
        for (BaseComponent component : (BaseComponent[]) message) {
            text.append(component.toPlainText());
            ClickEvent click = component.getClickEvent();
            if (click != null && !click.equals(shown))
                text.append(" <").append(click.getAction()).append(' ').append(click.getValue()).append('>');
            shown = click;
        }
        return text.toString();
    }

    @Override
    public String getVersion() {
        return "git:BungeeCord-Bootstrap:1.21-R0.4:stand-in:" + build;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    private static <T> T no() {
        throw new UnsupportedOperationException();
    }

    /**
     * Each of these throws UnsupportedOperationException here, where the real proxy answers it.
     */
    public String getName() { return no(); }
    public String getTranslation(String name, Object... args) { return no(); }
    public ProxiedPlayer getPlayer(String name) { return no(); }
    public ProxiedPlayer getPlayer(UUID uuid) { return no(); }
    public Map<String, ServerInfo> getServers() { return no(); }
    public ServerInfo getServerInfo(String name) { return no(); }
    public ConfigurationAdapter getConfigurationAdapter() { return no(); }
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { no(); }
    public ReconnectHandler getReconnectHandler() { return no(); }
    public void setReconnectHandler(ReconnectHandler handler) { no(); }
    public void stop() { no(); }
    public void stop(String reason) { no(); }
    public void registerChannel(String channel) { no(); }
    public void unregisterChannel(String channel) { no(); }
    public Collection<String> getChannels() { return no(); }
    public String getGameVersion() { return no(); }
    public int getProtocolVersion() { return no(); }
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return no(); }
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return no(); }
    public TaskScheduler getScheduler() { return no(); }
    public int getOnlineCount() { return no(); }
    public void broadcast(String message) { no(); }
    public void broadcast(BaseComponent... message) { no(); }
    public void broadcast(BaseComponent message) { no(); }
    public Collection<ProxiedPlayer> matchPlayer(String match) { return no(); }
    public Title createTitle() { return no(); }
    public Unsafe unsafe() { return no(); }
}
