/*
 * Started service that sets up the app's networking parts once and publishes a static initialized
 * flag that the entry and registration screens poll. On the first onStartCommand it creates the
 * location tracker, loads the chatters list, and starts the request sender, the client and the
 * network manager, in that order. Only after all of these does it set instance and initialized.
 * The user ID, entered-by-user flag and serial number are shared with the activities through
 * synchronized static accessors. The service returns START_STICKY and offers no binding.
 */
package chat.knowme.knowme;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class HubbleConnectionService extends Service {
    // instance and initialized are volatile: onStartCommand writes them under the service's lock,
    // the static getters read them under the class's.
    private static volatile HubbleConnectionService instance = null;

    /**
     * Static user ID info written by setUserIdInfo; null and -1 mean nothing has been set yet.
     */
    private static byte[] userIdBytes = null;

    private static boolean userIdEnteredByUser = false;
    private static long srNo = -1L;

    private boolean running = true;
    private static volatile boolean initialized;

    public synchronized static byte[] getUserIdBytes() {
        return userIdBytes;
    }
    public synchronized static boolean isUserIdEnteredByUser() {
        return userIdEnteredByUser;
    }
    public synchronized static long getSrNo() {
        return srNo;
    }

    /**
     * Writes all three values under the class lock; each getter reads one value on its own.
     */
    public synchronized static void setUserIdInfo(byte[] userIdBytes1, boolean userIdEnteredByUser1, long srNo1)
    {
        userIdBytes = userIdBytes1;
        userIdEnteredByUser = userIdEnteredByUser1;
        srNo = srNo1;
    }

    public synchronized static HubbleConnectionService getInstance() {
        return instance;
    }

    protected synchronized void markStopped() {
        running = false;
    }

    protected synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("KnowMe", "HubbleConnectionService onStartCommand. Context: " + this);

        try {
            // The guard makes later start requests, such as the one made on every EntryActivity
            // launch, do nothing once setup has succeeded.
            if (!initialized) {

                LocationTracker.getInstance(this);

                ChattersListManager chattersListManager = ChattersListManager.getInstance();
                // Any failed step throws, is logged below and leaves initialized false, so waiting
                // activities time out and the next start request retries from the first step.
                if(!chattersListManager.init(this))
                    throw new Exception();
                chattersListManager.prepareChattersList();

                HubbleRequestSender.getInstance().init(this);
                HubbleRequestSender.getInstance().connect();

                HubbleClient serverConnectionThread = HubbleClient.getInstance();
                if(!serverConnectionThread.start(this))
                    throw new Exception();
                serverConnectionThread.connect();

                NetworkManager.getInstance().init(this);
                NetworkManager.getInstance().start();

                // Set last so that isInitialized turns true only after every part has started.
                instance = this;
                initialized = true;

            }
        } catch (Exception e1) {
            Log.e("KnowMe", "KnowMe connection service encountered exception " + e1.getMessage());
        }
        return Service.START_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        markStopped();
        // Cleared so a later start of the service runs the setup again.
        initialized = false;
        Log.e("KnowMe", "HubbleConnectionService destroyed");
    }

    @Override
    public void onCreate() {}

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
