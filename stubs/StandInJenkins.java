// Stand-in for the Jenkins CI server that builds BungeeCord, which can't be reached here.
// HTTPS on 127.0.0.1, keyed by javax.net.ssl.keyStore. Each folder under its root is a job, whose
// numbered subfolders are its builds: /job/<job>/api/json lists the builds, newest first, and
// /job/<job>/lastSuccessfulBuild/artifact/<path> is that file of the newest build. Anything else is 404.

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

public class StandInJenkins {
    private static final String ARTIFACT = "lastSuccessfulBuild/artifact/";

    // Usage: StandInJenkins <root folder> <port>
    public static void main(String[] args) throws Exception {
        start(new File(args[0]), Integer.parseInt(args[1]));
    }

    // Serves root on port (0: a free one) until stopped.
    public static HttpsServer start(File root, int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/job/", exchange -> {
            // "", "job", the job, the rest.
            String[] path = exchange.getRequestURI().getPath().split("/", 4);
            String[] names = new File(root, path[2]).list();
            byte[] body = null;
            if (names != null && path.length == 4) {
                List<Integer> builds = Arrays.stream(names).map(Integer::valueOf)
                        .sorted(Comparator.reverseOrder()).collect(Collectors.toList());
                if (path[3].equals("api/json"))
                    body = builds.stream().map(number -> "{\"number\":" + number + "}")
                            .collect(Collectors.joining(",", "{\"builds\":[", "]}")).getBytes();
                else if (path[3].startsWith(ARTIFACT) && !builds.isEmpty()) {
                    File file = new File(root, path[2] + "/" + builds.get(0) + "/" + path[3].substring(ARTIFACT.length()));
                    if (file.isFile())
                        body = Files.readAllBytes(file.toPath());
                }
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
