/*
 * Starts HubbleConnectionService on every broadcast this receiver gets, whatever the intent's
 * action.
 */
package chat.knowme.knowme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeviceBootedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        context.startService(new Intent(context, HubbleConnectionService.class));


    }
}
