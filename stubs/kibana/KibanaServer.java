// Stand-in for the Kibana log server that receives the integration verifier's reports
// (KibanaRequestHandler). It keeps each POSTed JSON body and answers GET with how many it holds.
// Run: java -cp target/classes kibana.KibanaServer [port], then point VerifierSettings.kibanaUrl at it.
package kibana;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

public final class KibanaServer {
    /**
     * Kept only in memory, so reports vanish when the process ends, unlike a log store that keeps
     * them.
     */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public KibanaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                String answer;
                if ("POST".equals(exchange.getRequestMethod())) {
                    Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                    String report = scanner.hasNext() ? scanner.next() : "";
                    reports.add(report);
                    System.out.println("Kibana report: " + report);
                    status = 201;
                    answer = "{\"result\":\"created\",\"_id\":\"" + reports.size() + "\"}";
                } else {
                    answer = "{\"count\":" + reports.size() + "}";
                }
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Kibana stand-in at " + new KibanaServer(args.length > 0 ? Integer.parseInt(args[0]) : 9200).url());
    }
}
