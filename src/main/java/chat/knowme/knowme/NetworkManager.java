package chat.knowme.knowme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

/**
 * Watches connectivity changes. When the network is back, the server connection is rebuilt at
 * once and the chat messages not yet sent are queued again.
 */
public class NetworkManager
{
    private static NetworkManager instance = null;

    private Context context = null;
    private BroadcastReceiver receiver = null;

    private NetworkManager()
    {

    }

    public static synchronized NetworkManager getInstance()
    {
        if (instance == null)
        {
            instance = new NetworkManager();
        }

        return instance;
    }

    void init(Context context)
    {
        this.context = context;
    }

    /**
     * Registers the watcher once, on the application context, so it outlives a restarted service.
     */
    synchronized void start()
    {
        if (receiver != null)
        {
            return;
        }

        receiver = new BroadcastReceiver()
        {
            @Override public void onReceive(Context context, Intent intent)
            {
                // The broadcast delivered at registration only tells the current state.
                if (isInitialStickyBroadcast() ||
                        intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
                {
                    return;
                }

                Log.e("KnowMe", "Network is available. Reconnecting.");
                // Closing the socket ends a read that would otherwise wait on a dead connection.
                HubbleClient.getInstance().closeSocket();
                new Thread(new Runnable()
                {
                    @Override public void run()
                    {
                        ChattersListManager.getInstance().sendPendingMessages();
                    }
                }).start();
            }
        };
        context.getApplicationContext().registerReceiver(receiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
