/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on this machine
 * for the hot update (UpdateRunnable) and the app log (Tools.requestAndUpload). Its folder holds
 * hot_update.json, the hot-update answer {"switch": bool, "version": int, "url": zip}, and the
 * files it serves (the zips); posted app logs are appended to app_log.txt there, a row a line.
 * An http URL reaches it through the JVM's proxy settings (http.proxyHost, http.proxyPort).
 * Given a key (javax.net.ssl.keyStore), it serves the same over HTTPS on 127.0.0.1:443 too, where
 * the app's fixed https URLs' names reach it through a hosts file (jdk.net.hosts.file) and a
 * trust store that holds that key's certificate.
 * By hand: java -cp <app and android-all classes> backend.BackendServer [port] [folder]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

public class BackendServer {
    private final List<HttpServer> servers = new ArrayList<>();
    private final File folder;

    public BackendServer(int port, File folder) throws IOException {
        this.folder = folder;
        servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        if (System.getProperty("javax.net.ssl.keyStore") != null) {
            HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            try {
                secure.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            servers.add(secure);
        }
        for (HttpServer server : servers) {
            server.createContext("/", this::serveFile);
            server.createContext("/api/1.0/kfzs/hot_update", exchange -> serve(exchange, new File(folder, "hot_update.json")));
            server.createContext("/api/1.0/kfzs/app_log", this::takeLog);
            server.start();
        }
    }

    /** The HTTP port. */
    public int port() {
        return servers.get(0).getAddress().getPort();
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        serve(exchange, new File(folder, exchange.getRequestURI().getPath()));
    }

    private void serve(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    /** Takes {"app_log": "[rows]"}: the rows are stored and the answer confirms them. */
    private void takeLog(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject();
        try {
            JSONArray rows = new JSONArray(new JSONObject(body).getString("app_log"));
            try (FileWriter log = new FileWriter(new File(folder, "app_log.txt"), true)) {
                for (int i = 0; i < rows.length(); i++) {
                    log.write(rows.getJSONObject(i) + "\n");
                }
            }
            answer.put("success", true).put("data", new JSONObject().put("status", true).put("count", rows.length()));
        } catch (JSONException e) {
            try {
                answer.put("success", false).put("message", e.getMessage());
            } catch (JSONException never) {
                throw new IOException(never);
            }
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : ".");
        BackendServer server = new BackendServer(port, folder);
        System.out.println("backend serving " + folder.getAbsolutePath() + " on 127.0.0.1:" + server.port());
    }
}
