// Stand-in for the random image server that Random_Wallpaper downloads from (not reachable here).
// GET /WIDTHxHEIGHT/?CATEGORY answers a PNG of that size, coloured from the category and a random
// part; anything else is 404. Run: java -cp target/classes imageserver.ImageServer [port]
package imageserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class ImageServer {

    private static final Pattern PATH = Pattern.compile("/(\\d{1,4})x(\\d{1,4})/?");

    private final HttpServer server;
    private final Random random = new Random();
    /** The categories asked for, in order. */
    public final List<String> categories = new CopyOnWriteArrayList<>();

    public ImageServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher size = PATH.matcher(exchange.getRequestURI().getPath());
        String category = exchange.getRequestURI().getQuery();
        byte[] body;
        if (!exchange.getRequestMethod().equals("GET") || !size.matches()
                || Integer.parseInt(size.group(1)) == 0 || Integer.parseInt(size.group(2)) == 0) {
            body = "Not found".getBytes();
            exchange.sendResponseHeaders(404, body.length);
        } else {
            categories.add(category == null ? "" : category);
            body = draw(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)), category);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A background from the category's hash with a randomly placed and coloured square on it. */
    private byte[] draw(int width, int height, String category) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(String.valueOf(category).hashCode() & 0xffffff));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(random.nextInt(0xffffff)));
        g.fillRect(random.nextInt(width), random.nextInt(height), width / 2 + 1, height / 2 + 1);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        ImageServer server = new ImageServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Image server on http://127.0.0.1:" + server.port() + "/");
    }
}
