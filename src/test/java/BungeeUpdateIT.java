/*
 * Integration tests that copy the packaged plug-in jar, named by the system property "jar", into a
 * fresh server folder, start a proxy at a chosen build number, and drive it with console lines,
 * asserting on what the proxy logs. Before each test, a CI job tree is written under the folder
 * with builds 99 and 100, and only build 100 holds the artifact. start must run before run or
 * await, and each new start ends the previous proxy. The log buffer is cleared at each start and
 * run, and await polls it because update checks, downloads and notices appear only after start
 * returns.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import net.md_5.bungee.api.ProxyServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Loads the packaged jar through the stand-in proxy and the API's PluginManager, beside the stand-in CI server,
// whose newest build is 100.
class BungeeUpdateIT {
    /**
     * JUnit gives each test a new folder; it is the proxy's server folder and holds the CI root
     * "ci".
     */
    @TempDir
    File dir;
    /**
     * The enable test compares the written config byte for byte with this file, and start puts its
     * text before any overrides.
     */
    private static final Path DEFAULT_CONFIG = Paths.get("src/main/resources/config.yml");
    /**
     * StringBuffer's methods are synchronized, since records may be appended on other threads
     * while await reads.
     */
    private final StringBuffer log = new StringBuffer();
    /**
     * The path relative to the CI root, under job BungeeCord, build 100; deleting it leaves build
     * 100 listed but its artifact answered with 404.
     */
    private final File artifact = new File("ci/BungeeCord/100/bootstrap/target/BungeeCord.jar");
    private HttpsServer ci;
    private StandInProxy proxy;

    @BeforeEach
    void startCi() throws Exception {
        File build = new File(dir, artifact.getPath());
        build.getParentFile().mkdirs();
        Files.write(build.toPath(), "build 100".getBytes());
        // Build 99 is an empty folder, so the job lists 100 then 99 and its newest build is 100.
        new File(dir, "ci/BungeeCord/99").mkdirs();
        // Port 0 lets the system pick a free port, which start reads back from getAddress() for
        // jenkins_url.
        ci = StandInJenkins.start(new File(dir, "ci"), 0);
    }

    @AfterEach
    void stop() {
        // Ends the proxy, which calls each plug-in's onDisable before the next test gets a new
        // folder and server.
        proxy.console("end");
        ci.stop(0);
    }

    // Starts a proxy of this build, with the default config.yml pointed at the CI server and players joined;
    // extra lines override the config, and null leaves the plug-in to write its default.
    private void start(int build, String extra, String... players) throws Exception {
        if (proxy != null)
            proxy.console("end");
        File data = new File(dir, "plugins/BungeeUpdate");
        data.mkdirs();
        // REPLACE_EXISTING lets a second start in the same test copy the jar again.
        Files.copy(Paths.get(System.getProperty("jar")), new File(dir, "plugins/BungeeUpdate.jar").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        if (extra != null)
            Files.write(new File(data, "config.yml").toPath(), (new String(Files.readAllBytes(DEFAULT_CONFIG))
                    + "jenkins_url: https://localhost:" + ci.getAddress().getPort() + "/job/BungeeCord/\n" + extra).getBytes());
        // The API's setInstance refuses to replace an instance already set, so the static field is
        // cleared by reflection before each new proxy.
        Field instance = ProxyServer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        proxy = new StandInProxy(dir, build);
        proxy.getLogger().addHandler(new Handler() {
            public void publish(LogRecord record) { log.append(record.getMessage()).append('\n'); }
            public void flush() {}
            public void close() {}
        });
        // A join line holds a name and then its permissions, so "alice bungeeupdate.notify" joins
        // alice with that one permission and "bob" joins with none.
        for (String player : players)
            proxy.console("join " + player);
        // Cleared here so the log holds only what is logged from proxy.start() on.
        log.setLength(0);
        proxy.start();
    }

    // What one console line logs.
    private String run(String line) {
        // Holds only what was logged before console returns, so later output from other threads is
        // left out.
        log.setLength(0);
        proxy.console(line);
        return log.toString();
    }

    // Runs line (or only waits, with null) until the log since the start holds text, for five seconds at the most.
    private String await(String line, String text) throws InterruptedException {
        // At most 50 tries of 100 ms each; the log is not cleared between tries, so text may have
        // been logged at any point since the last start or run.
        for (int i = 0; i < 50 && !log.toString().contains(text); i++) {
            if (line != null)
                proxy.console(line);
            Thread.sleep(100);
        }
        // The supplier puts the whole log into the failure message.
        assertTrue(log.toString().contains(text), log::toString);
        return log.toString();
    }

    @Test
    void enableWritesDefaultConfigAndRegistersCommand() throws Exception {
        // With null, no config file is written, so the plug-in writes its own.
        start(99, null);
        assertTrue(log.toString().contains("Successfully enabled!"));
        assertArrayEquals(Files.readAllBytes(DEFAULT_CONFIG),
                Files.readAllBytes(new File(dir, "plugins/BungeeUpdate/config.yml").toPath()));
        assertTrue(run("bungeeupdate").contains("CONSOLE: Usage: /bungeeupdate [help"));

        // The unclosed "[" is invalid YAML, so loading fails and the plug-in must not enable.
        start(99, "jenkins_url: [");
        assertTrue(log.toString().contains("Cannot load configuration"));
        assertFalse(log.toString().contains("Successfully enabled!"));
    }

    @Test
    void updateCheckComparesBuilds() throws Exception {
        // Proxy build 99 against the newest CI build, 100, gives Outdated.
        start(99, "");
        await("bungeeupdate status", "Latest build: 100");
        String status = run("bungeeupdate status");
        assertTrue(status.contains("Running - Outdated!"));
        assertTrue(status.contains("Current build: 99"));
        // "Last run: null" would mean no check had run yet.
        assertFalse(status.contains("Last run: null"));

        start(100, "");
        await("bungeeupdate status", "Latest build: 100");
        assertTrue(run("bungeeupdate status").contains("Up-to-date!"));

        // A job without builds fails the check as well, and the updater goes on.
        new File(dir, "ci/Empty").mkdirs();
        // An empty job folder makes api/json answer {"builds":[]}.
        start(99, "jenkins_url: https://localhost:" + ci.getAddress().getPort() + "/job/Empty/\n");
        await(null, "Failed getting latest build");

        // With the CI server stopped, the check cannot connect.
        ci.stop(0);
        start(99, "");
        await(null, "Failed getting latest build");
    }

    @Test
    void autoDownloadWritesNewestBuild() throws Exception {
        start(99, "auto_download: true\nfile_name: Next\n");
        await(null, "Auto-download complete!");
        // file_name Next is written as Next.jar in the server folder, with build 100's bytes.
        assertEquals("build 100", new String(Files.readAllBytes(new File(dir, "Next.jar").toPath())));

        new File(dir, artifact.getPath()).delete();
        start(99, "auto_download: true\nfile_name: Missing\n");
        await(null, "Auto-download failed");
        assertFalse(new File(dir, "Missing.jar").exists());
    }

    @Test
    void notifierTellsPermittedPlayersAndConsole() throws Exception {
        String url = "https://localhost:" + ci.getAddress().getPort() + "/job/BungeeCord/";
        // Alice holds the notify permission and bob holds none, so only alice may appear.
        start(99, "", "alice bungeeupdate.notify", "bob");
        // The text is followed by its open-URL click event, as the proxy logs message components.
        await(null, "alice: [BungeeUpdate] An update for BungeeCord is available, please check " + url + " <OPEN_URL " + url + ">");
        // The console is warned after the players are told.
        assertFalse(await(null, "An update for BungeeCord is available, please check " + url + "\n").contains("bob:"));

        start(99, "auto_download: true\n", "alice bungeeupdate.notify");
        await(null, "alice: [BungeeUpdate] An update for BungeeCord is downloaded, please restart the proxy server.");
        await(null, "An update for BungeeCord is downloaded, please restart the proxy server.\n");

        // Nobody is told when notifications are off, or when the proxy is up to date.
        for (String[] quiet : new String[][] {{"99", "notify_player: false\nnotify_console: false\n"}, {"100", ""}}) {
            // Two cases: build 99 with both notices turned off, and build 100, which is up to
            // date.
            start(Integer.parseInt(quiet[0]), quiet[1], "alice bungeeupdate.notify");
            await("bungeeupdate status", "Latest build: 100");
            // Half a second more for any late notice after the check result.
            Thread.sleep(500);
            assertFalse(log.toString().contains("An update"), quiet[1]);
        }
    }

    @Test
    void helpListsPermittedArguments() throws Exception {
        start(99, "", "carol bungeeupdate.command.help bungeeupdate.command.status", "bob");
        // Carol may use only help and status, so only these appear, each with its suggest-command
        // click.
        assertTrue(run("as carol bungeeupdate").contains("carol: Usage: /bungeeupdate [help <SUGGEST_COMMAND /bungeeupdate help>"
                + "|status <SUGGEST_COMMAND /bungeeupdate status>]"));
        assertTrue(run("as bob bungeeupdate").contains("bob: You do not have permission"));
        String all = "CONSOLE: Usage: /bungeeupdate [help <SUGGEST_COMMAND /bungeeupdate help>|start <SUGGEST_COMMAND /bungeeupdate start>"
                + "|stop <SUGGEST_COMMAND /bungeeupdate stop>|status <SUGGEST_COMMAND /bungeeupdate status>]";
        assertTrue(run("bungeeupdate").contains(all));
        // An unknown argument and a surplus argument both give the usage line.
        assertTrue(run("bungeeupdate unknown").contains(all));
        assertTrue(run("bungeeupdate status now").contains(all));
    }

    @Test
    void stopAndStartSwitchTheUpdater() throws Exception {
        start(99, "", "bob bungeeupdate.command.status");
        assertTrue(run("bungeeupdate stop").contains("Successfully stopped updater."));
        assertTrue(run("bungeeupdate status").contains("Updater status: Stopped - "));
        assertTrue(run("bungeeupdate stop").contains("Updater was already stopped."));
        // Bob holds only the status permission, so start and stop are refused.
        assertTrue(run("as bob bungeeupdate start").contains("bob: You do not have permission"));
        assertTrue(run("bungeeupdate start").contains("Successfully started updater."));
        assertTrue(run("bungeeupdate status").contains("Updater status: Running - "));
        assertTrue(run("bungeeupdate start").contains("Updater was already running."));
        assertTrue(run("as bob bungeeupdate stop").contains("bob: You do not have permission"));
    }

    @Test
    void tabCompletesPermittedArguments() throws Exception {
        start(99, "", "carol bungeeupdate.command.start bungeeupdate.command.status");
        // The prefix "st" matches both of carol's permitted arguments; the proxy sorts the
        // suggestions.
        assertTrue(run("tab carol bungeeupdate st").contains("Suggestions: [start, status]"));
        // A second argument gets no suggestions.
        assertTrue(run("tab carol bungeeupdate start s").contains("Suggestions: []"));
    }

    @Test
    void disableUnregistersCommand() throws Exception {
        start(99, "");
        // end only calls onDisable, so the command is unknown afterwards only if the plug-in
        // unregisters it itself.
        assertTrue(run("end").contains("Disabled!"));
        assertTrue(run("bungeeupdate").contains("Unknown command: bungeeupdate"));
    }
}
