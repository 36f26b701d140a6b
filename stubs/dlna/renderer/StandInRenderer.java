// Stand-in for a DLNA renderer (a TV, a device this machine lacks): serves its description over HTTP on loopback
// and records the SOAP actions it is sent; listen() answers SSDP searches on a loopback port for the renderers given.
package dlna.renderer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInRenderer {
    public final List<String> actions = new CopyOnWriteArrayList<>();
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    public StandInRenderer(String name, String serviceType) throws IOException {
        byte[] description = ("<root><device><friendlyName>" + name + "</friendlyName><serviceList><service><serviceType>" + serviceType
                + "</serviceType><controlURL>/control</controlURL></service></serviceList></device></root>").getBytes();
        server.createContext("/", exchange -> {
            String action = exchange.getRequestHeaders().getFirst("SOAPACTION");
            // Control requests get an empty 200 body here, not the SOAP response envelope a UPnP
            // renderer sends.
            byte[] body = action == null ? description : new byte[0];
            if (action != null) {
                actions.add(action.replaceAll(".*#|\"", "") + " " + new String(exchange.getRequestBody().readAllBytes()));
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public static int listen(StandInRenderer... renderers) throws IOException {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket search = new DatagramPacket(new byte[2048], 2048);
                    socket.receive(search);
                    // Any packet gets one reply per renderer, carrying only LOCATION; UPnP devices
                    // answer only searches whose target they match.
                    for (StandInRenderer renderer : renderers) {
                        byte[] answer = ("HTTP/1.1 200 OK\r\nLOCATION: http://127.0.0.1:" + renderer.server.getAddress().getPort() + "/\r\n\r\n").getBytes();
                        socket.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }
}
