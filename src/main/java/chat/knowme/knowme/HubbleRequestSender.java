package chat.knowme.knowme;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Writes requests to the server on HubbleClient's socket. sendRequest only queues; one writer
 * thread sends the queue in order, and only on the socket on which the registration was written.
 * The registration itself is written at once by the connection thread (sendRequestDirectly and
 * flush). A frame is the preamble, a 2-byte type (the request case number), a 4-byte body length,
 * both big-endian, and then the body.
 */
public class HubbleRequestSender
{
    /**
     * Largest request the app builds. Callers keep their own margin below it.
     */
    private static final int MAX_REQUEST_SIZE = 262144;

    private static HubbleRequestSender instance = null;

    private final LinkedBlockingDeque<HubbleV4.HubbleRequest> queue = new LinkedBlockingDeque<>();

    /**
     * Held around every frame write, so frames never interleave. It also guards the two sockets
     * below.
     */
    private final Object writeLock = new Object();
    private Socket directSocket = null;
    private Socket registeredSocket = null;

    private volatile Context context = null;
    private Thread writerThread = null;

    private HubbleRequestSender()
    {

    }

    public static synchronized HubbleRequestSender getInstance()
    {
        if (instance == null)
        {
            instance = new HubbleRequestSender();
        }

        return instance;
    }

    void init(Context context)
    {
        this.context = context;
    }

    /**
     * Starts the writer thread. While it is alive, further calls do nothing.
     */
    synchronized void connect()
    {
        if (writerThread == null || !writerThread.isAlive())
        {
            writerThread = new Thread(new Runnable()
            {
                @Override public void run()
                {
                    writeQueuedRequests();
                }
            }, "HubbleRequestSender");
            writerThread.setDaemon(true);
            writerThread.start();
        }
    }

    /**
     * Queues the request and returns at once; it never waits for the network, because it is also
     * called by the connection thread while it holds HubbleClient's lock.
     */
    boolean sendRequest(HubbleV4.HubbleRequest request)
    {
        return queue.offer(request);
    }

    /**
     * Removes the request if it is still queued. A request already written cannot be taken back.
     */
    boolean cancelRequest(HubbleV4.HubbleRequest request)
    {
        return queue.remove(request);
    }

    /**
     * Called before each unsent chat message is queued again. A copy still waiting in the queue is
     * dropped, so a message that is sent again on every call is queued only once.
     */
    void registerPendingRequest(HubbleV4.HubbleRequest request)
    {
        queue.remove(request);
    }

    /**
     * Writes the request at once on HubbleClient's current socket, ahead of the queue. Used for
     * the registration, which must be the first frame on a new connection.
     */
    void sendRequestDirectly(HubbleV4.HubbleRequest request) throws IOException
    {
        Socket socket = HubbleClient.getInstance().getSocket();
        if (socket == null)
        {
            throw new IOException("No socket to write the request on");
        }

        synchronized (writeLock)
        {
            directSocket = null;
            writeFrame(socket, request);
            directSocket = socket;
        }
    }

    /**
     * Flushes what sendRequestDirectly wrote. From then on the queue is written on that socket.
     */
    void flush() throws IOException
    {
        synchronized (writeLock)
        {
            if (directSocket == null)
            {
                throw new IOException("Nothing was written to flush");
            }

            directSocket.getOutputStream().flush();
            registeredSocket = directSocket;
            writeLock.notifyAll();
        }
    }

    int getMaxRequestSize()
    {
        return MAX_REQUEST_SIZE;
    }

    /**
     * Loop of the writer thread: waits for a registered connection, then writes the next queued
     * request on it.
     */
    private void writeQueuedRequests()
    {
        while (true)
        {
            try
            {
                Socket socket;
                synchronized (writeLock)
                {
                    while (!isRegistered(registeredSocket))
                    {
                        writeLock.wait();
                    }
                    socket = registeredSocket;
                }

                writeQueuedRequest(socket, queue.take());
            }
            catch (InterruptedException e)
            {
                Log.e("KnowMe", "Request writer interrupted");
                return;
            }
        }
    }

    /**
     * A socket that was replaced or closed in the meantime gets nothing: the request goes back to
     * the head of the queue for the next connection.
     */
    private void writeQueuedRequest(Socket socket, HubbleV4.HubbleRequest request)
    {
        try
        {
            synchronized (writeLock)
            {
                if (socket != registeredSocket || !isRegistered(socket))
                {
                    queue.offerFirst(request);
                    return;
                }

                writeFrame(socket, request);
            }
        }
        catch (IOException e)
        {
            Log.e("KnowMe", "Error writing request: " + e.getMessage());
            // A socket closed here by the connection loop is being replaced anyway, and its error
            // message must not be overwritten. Otherwise the connection is broken: the error is
            // reported and the socket closed, which ends the read and makes the loop reconnect.
            if (!socket.isClosed())
            {
                HubbleClient.getInstance().notifyError(context.getString(R.string.network_error));
                try
                {
                    socket.close();
                }
                catch (IOException ce)
                {
                    Log.e("KnowMe", "Error closing socket: " + ce.getMessage());
                }
            }
        }
    }

    private boolean isRegistered(Socket socket)
    {
        return socket != null && socket == HubbleClient.getInstance().getSocket() && !socket.isClosed();
    }

    /**
     * Writes one whole frame with a single write. The caller holds writeLock.
     */
    private void writeFrame(Socket socket, HubbleV4.HubbleRequest request) throws IOException
    {
        byte[] body = request.toByteArray();
        byte[] preamble = HubbleClient.getInstance().preamble;
        // ByteBuffer writes big-endian, the order KnowMeApp.bytesToShort and bytesToInt read.
        ByteBuffer frame = ByteBuffer.allocate(preamble.length + 6 + body.length);
        frame.put(preamble);
        frame.putShort((short) request.getRequestsCase().getNumber());
        frame.putInt(body.length);
        frame.put(body);
        socket.getOutputStream().write(frame.array());
    }
}
