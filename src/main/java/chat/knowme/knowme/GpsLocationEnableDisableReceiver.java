/*
 * Broadcast receiver whose onReceive does nothing with the context or intent it is given.
 */
package chat.knowme.knowme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GpsLocationEnableDisableReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
