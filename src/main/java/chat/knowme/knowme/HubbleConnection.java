package chat.knowme.knowme;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;

/**
 * Base of the server connection. It holds the socket, the context, the database and the last
 * error text, and runs the subclass's connection loop (run) on a thread of its own.
 */
public abstract class HubbleConnection implements Runnable
{
    /**
     * Size of the read buffer, which is also the largest frame body accepted from the server.
     */
    protected static final int BUFFER_SIZE = 1048576;

    /**
     * The first bytes of every frame, in both directions: "HV4".
     */
    protected final byte[] preamble = {0x48, 0x56, 0x34};

    protected Context context = null;
    protected KnowMeDatabase database = null;

    /**
     * Replaced on every connection pass. A closed socket stays here until the next pass, so
     * getSocket never turns null under a running pass.
     */
    private volatile Socket socket = null;

    private final Object threadLock = new Object();
    private Thread connectionThread = null;

    private String errorMessage = null;

    /**
     * Only touched by the connection thread. True until the first wait, and again after data was
     * read, so the first attempt after a working connection is made quickly.
     */
    private boolean quickRetry = true;

    /**
     * Starts run on its own thread. While that thread is alive, further calls do nothing: a loop
     * left from an earlier service start keeps running with the new service.
     */
    void connect()
    {
        synchronized (threadLock)
        {
            if (connectionThread == null || !connectionThread.isAlive())
            {
                connectionThread = new Thread(this, "HubbleConnection");
                connectionThread.setDaemon(true);
                connectionThread.start();
            }
        }
    }

    /**
     * Called at the start of every pass. The error message is kept on purpose: run reads the
     * error of the previous pass to decide whether to connect again at all.
     */
    protected void resetState()
    {
        closeSocket();
    }

    /**
     * The first wait is short; later waits, until data is read again, are longer. run itself adds
     * 4321 ms when a whole pass fails within a second.
     */
    protected void waitBeforeRetry()
    {
        KnowMeApp.sleepQuietly(quickRetry ? 500 : 3000);
        quickRetry = false;
    }

    /**
     * Closes the previous socket and puts a new, unconnected one in its place.
     */
    protected void prepareSocket() throws IOException
    {
        closeSocket();
        socket = new Socket();
    }

    protected Socket getSocket()
    {
        return socket;
    }

    /**
     * Closes the current socket. A read or write blocked on it fails at once, which ends the pass.
     */
    protected void closeSocket()
    {
        Socket current = socket;
        if (current != null)
        {
            try
            {
                current.close();
            }
            catch (IOException e)
            {
                Log.e("KnowMe", "Error closing socket: " + e.getMessage());
            }
        }
    }

    protected void onDataRead()
    {
        quickRetry = true;
    }

    synchronized String getErrorMessage()
    {
        return errorMessage;
    }

    synchronized void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    /**
     * Stores the message as it is, because callers compare it with string resources.
     */
    protected void notifyError(String message)
    {
        setErrorMessage(message);
        Log.e("KnowMe", "Connection error: " + message);
    }
}
