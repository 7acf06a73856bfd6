/*
 * Stand-in for the game's outside services (a test and tool program, not game code): one small
 * HTTP server on 127.0.0.1 that plays the billing config, the price list, the news and the score
 * ranking, and DECLINES every purchase, so nothing is ever paid. Started beside the game with the
 * JVM settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8075 (the game keeps its fixed URLs;
 * this server takes them as proxy requests) and the app property WaGame-Wap=http://127.0.0.1:8075/wap.
 *
 * Routes, by path and by the shape of the request (the host is not looked at):
 *   POST .../rank  form game, nick, score: keeps each nickname's best score per game and answers
 *                  "0 0 0 0 P", P the record's position (1 = best) among the kept scores.
 *   .../news       (GET or POST) <news_content>: the news text.
 *   POST .../item  the price of the product code sent (the last five-digit quoted value of the
 *                  body) from this server's own table, as price="n"; no price for other codes.
 *   POST .../bill  a purchase: declined (a ResultCode other than 00000), unless pays() says
 *                  otherwise, which only a test's subclass can make it do.
 *   any other GET of a proxied (absolute) address: the config the billing starts from, pointing
 *                  the three addresses above at this server.
 * Each request is logged to stdout and kept in log(); addresses and bodies the game sends are not
 * printed, only what the server read from them.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServer implements HttpHandler {

    public static final int PORT = 8075;
    public static final String NEWS = "本週活動:擊敗敵將金錢加倍!";

    private static final Pattern CODE = Pattern.compile("\"(\\d{5})\"");

    private final int port;
    private final Map<Integer, Integer> prices = new HashMap<>();
    private final Map<String, Integer> scores = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private HttpServer http;

    public StandInServer(int port) {
        this.port = port;
        int[][] table = {{201, 20}, {202, 20}, {203, 20}, {204, 45}, {205, 20}, {206, 20}, {207, 45},
                {208, 20}, {209, 20}, {210, 20}, {211, 45}};
        for (int[] row : table) {
            prices.put(row[0], row[1]);
        }
    }

    public static void main(String[] args) throws IOException {
        new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT).start();
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
        record("stand-in server on 127.0.0.1:" + port);
    }

    public void stop() {
        http.stop(0);
    }

    /** What the server has logged so far, one line a request. */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /** Whether the purchase of product is paid: never here. */
    protected boolean pays(int product) {
        return false;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
        String reply;
        int status = 200;
        if (path.endsWith("/rank") && method.equals("POST")) {
            reply = rank(body);
        } else if (path.endsWith("/news")) {
            record(method + " news");
            reply = "<news_content>" + NEWS + "</news_content>";
        } else if (path.endsWith("/item") && method.equals("POST")) {
            int product = product(body);
            Integer price = prices.get(product);
            record("POST price " + product + " -> " + price);
            reply = "<ResultCode>00000</ResultCode><ResultMsg>ok</ResultMsg>"
                    + (price == null ? "" : "<item price=\"" + price + "\"/>");
        } else if (path.endsWith("/bill") && method.equals("POST")) {
            int product = product(body);
            boolean paid = pays(product);
            record("POST purchase " + product + " -> " + (paid ? "paid" : "declined"));
            reply = paid ? "<ResultCode>00000</ResultCode><ResultMsg>paid</ResultMsg>"
                    : "<ResultCode>99999</ResultCode><ResultMsg>declined</ResultMsg>";
        } else if (method.equals("GET") && exchange.getRequestURI().isAbsolute()) {
            record("GET config");
            String base = "http://127.0.0.1:" + port;
            reply = "<OP>FET</OP><StoreInGameBillingItem>" + base + "/bill</StoreInGameBillingItem>"
                    + "<StoreItemInfo>" + base + "/item</StoreItemInfo><GameNews>" + base + "/news</GameNews>"
                    + "<PhoneNumber>55123</PhoneNumber><KeyWord>WG</KeyWord>";
        } else {
            record(method + " " + path + " -> 404");
            reply = "";
            status = 404;
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Keeps the nickname's best score for the game and answers with its position.
    private synchronized String rank(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String game = form.getOrDefault("game", "");
        String nick = form.getOrDefault("nick", "");
        int score;
        try {
            score = Integer.parseInt(form.getOrDefault("score", ""));
        } catch (NumberFormatException e) {
            record("POST rank: bad score");
            return "-1";
        }
        String key = game + "\n" + nick;
        scores.merge(key, score, Math::max);
        int kept = scores.get(key);
        int position = 1;
        for (Map.Entry<String, Integer> entry : scores.entrySet()) {
            if (entry.getKey().startsWith(game + "\n") && entry.getValue() > kept) {
                position++;
            }
        }
        record("POST rank game=" + game + " nick=" + nick + " score=" + score + " -> position " + position);
        return "0 0 0 0 " + position;
    }

    private static int product(String body) {
        Matcher m = CODE.matcher(body);
        int code = -1;
        while (m.find()) {
            code = Integer.parseInt(m.group(1));
        }
        return code;
    }

    private synchronized void record(String line) {
        log.add(line);
        System.out.println("[stand-in] " + line);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
