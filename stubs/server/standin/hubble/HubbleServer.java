// Stand-in for the KnowMe app's server (the real one can't be had): the TCP side. It accepts client
// connections, reads request frames ("HV4" preamble, 2-byte type, 4-byte length, HubbleRequest body),
// hands each request to the Hub, and writes HubbleResponse frames (type 0) back, one writer at a
// time per connection. Run standalone with: java standin.hubble.HubbleServer [port] (default 7720).
package standin.hubble;

import chat.knowme.knowme.HubbleV4.HubbleRequest;
import chat.knowme.knowme.HubbleV4.HubbleResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The stand-in server: one thread per client connection, all state in memory.
 */
public final class HubbleServer implements Closeable {

    static final Logger LOG = Logger.getLogger("standin.hubble");
    static final byte[] PREAMBLE = {0x48, 0x56, 0x34};
    static final int MAX_FRAME = 1048576;

    private final int port;
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;
    private ImageStore images;
    private Hub hub;
    private Thread acceptThread;

    /** Port 0 picks a free port; see getPort(). */
    public HubbleServer(int port) {
        this.port = port;
    }

    public synchronized void start() throws IOException {
        images = new ImageStore();
        hub = new Hub(images);
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        acceptThread = new Thread(this::acceptLoop, "standin-hubble-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        LOG.info("stand-in server listening on port " + getPort());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public synchronized void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        connections.forEach(Connection::close);
        images.close();
    }

    public static void main(String[] args) throws Exception {
        HubbleServer server = new HubbleServer(args.length > 0 ? Integer.parseInt(args[0]) : 7720);
        server.start();
        server.acceptThread.join();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Connection connection = new Connection(serverSocket.accept());
                connections.add(connection);
                Thread thread = new Thread(connection, "standin-hubble-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    LOG.log(Level.WARNING, "accept failed", e);
                }
            }
        }
    }

    /** One client connection; the Hub keeps the registered user in it. */
    final class Connection implements Runnable {

        final Socket socket;
        final int ip;
        final DataOutputStream out;
        Hub.User user;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            byte[] address = socket.getInetAddress().getAddress();
            this.ip = address.length == 4 ? ((address[0] & 0xff) << 24 | (address[1] & 0xff) << 16 | (address[2] & 0xff) << 8 | (address[3] & 0xff)) : 0;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                byte[] preamble = new byte[PREAMBLE.length];
                while (true) {
                    in.readFully(preamble);
                    in.readShort();  // the request type; the body names its request itself
                    int length = in.readInt();
                    if (!Arrays.equals(preamble, PREAMBLE) || length < 1 || length > MAX_FRAME) {
                        LOG.warning("bad frame header, closing connection");
                        break;
                    }
                    byte[] body = new byte[length];
                    in.readFully(body);
                    HubbleRequest request = HubbleRequest.parseFrom(body);
                    try {
                        hub.handle(this, request);
                    } catch (RuntimeException e) {
                        LOG.log(Level.WARNING, "request " + request.getRequestsCase() + " failed", e);
                    }
                }
            } catch (EOFException ignored) {
                // client closed the connection
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    LOG.log(Level.FINE, "connection ended", e);
                }
            } finally {
                close();
                connections.remove(this);
                hub.disconnected(this);
            }
        }

        /** Writes one response frame; a failed write closes the connection. */
        synchronized void send(HubbleResponse response) {
            byte[] body = response.toByteArray();
            try {
                out.write(PREAMBLE);
                out.writeShort(0);
                out.writeInt(body.length);
                out.write(body);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        /** Ends the server's side after the last frame; the client sees the end of the stream. */
        synchronized void finish() {
            try {
                socket.shutdownOutput();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
