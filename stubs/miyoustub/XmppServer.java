package miyoustub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Stand-in for the app's XMPP server (domain im.example, rooms at chat.example).
 */
public class XmppServer {
    final Server server;
    public final int port;
    private final ServerSocket serverSocket;

    XmppServer(Server server, int port) throws IOException {
        this.server = server;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.port = serverSocket.getLocalPort();
    }

    boolean isOnline(String phone) {
        return false;
    }

    void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
    }
}
