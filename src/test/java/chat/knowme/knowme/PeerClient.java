package chat.knowme.knowme;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Another user for tests: a plain protocol client of the stand-in server. It registers, sends any
 * request and keeps every response it receives, so a test can wait for the one it expects.
 */
public class PeerClient implements Closeable
{
    private static final byte[] PREAMBLE = {0x48, 0x56, 0x34};
    private static final long REGISTER_TIMEOUT_MILLIS = 10000;

    private final Socket socket;
    private final DataOutputStream out;
    private final List<HubbleV4.HubbleResponse> responses = new ArrayList<>();

    public PeerClient(int port) throws IOException
    {
        socket = new Socket("localhost", port);
        out = new DataOutputStream(socket.getOutputStream());
        Thread reader = new Thread(this::readResponses, "peer-client-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** 16 random bytes, a fresh user id. */
    public static byte[] newUserId()
    {
        byte[] id = new byte[16];
        new SecureRandom().nextBytes(id);
        return id;
    }

    /** Registers a new id with the serial number; returns the answer, or null on timeout. */
    public HubbleV4.Registered registerNew(byte[] userId, long srNo)
    {
        return register(HubbleV4.Register.newBuilder()
                .setUserID(com.google.protobuf.ByteString.copyFrom(userId)).setSrNo(srNo).build());
    }

    private HubbleV4.Registered register(HubbleV4.Register register)
    {
        send(HubbleV4.HubbleRequest.newBuilder().setRegister(register).build());
        HubbleV4.HubbleResponse response = await(r -> r.hasRegistered(), REGISTER_TIMEOUT_MILLIS);
        return response == null ? null : response.getRegistered();
    }

    /** Sends one request frame: preamble, 2-byte type (the request's case number), 4-byte length, body. */
    public synchronized void send(HubbleV4.HubbleRequest request)
    {
        byte[] body = request.toByteArray();
        try
        {
            out.write(PREAMBLE);
            out.writeShort(request.getRequestsCase().getNumber());
            out.writeInt(body.length);
            out.write(body);
            out.flush();
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Sending to the stand-in server failed", e);
        }
    }

    /**
     * Takes the first received response (already arrived or arriving within the timeout) that
     * matches, or returns null on timeout.
     */
    public HubbleV4.HubbleResponse await(Predicate<HubbleV4.HubbleResponse> match, long timeoutMillis)
    {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (responses)
        {
            while (true)
            {
                for (Iterator<HubbleV4.HubbleResponse> it = responses.iterator(); it.hasNext(); )
                {
                    HubbleV4.HubbleResponse response = it.next();
                    if (match.test(response))
                    {
                        it.remove();
                        return response;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0)
                {
                    return null;
                }
                try
                {
                    responses.wait(left);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    private void readResponses()
    {
        try
        {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            byte[] preamble = new byte[PREAMBLE.length];
            while (true)
            {
                in.readFully(preamble);
                short type = in.readShort();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                // Type -1 frames carry a status byte, not a response.
                if (type != -1)
                {
                    HubbleV4.HubbleResponse response = HubbleV4.HubbleResponse.parseFrom(body);
                    synchronized (responses)
                    {
                        responses.add(response);
                        responses.notifyAll();
                    }
                }
            }
        }
        catch (IOException e)
        {
            // connection closed
        }
    }

    @Override
    public void close()
    {
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            // already closed
        }
    }
}
