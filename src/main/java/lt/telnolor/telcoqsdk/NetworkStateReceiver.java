/*
 * Turns connectivity changes into SDK broadcasts. With no active network it sends a no-network
 * intent. A mobile network sends a network-changed intent only in the CONNECTED state, while Wi-Fi
 * sends one for any detailed state. Other network types are only logged. The network-changed
 * intent carries the detailed state's string form in the "network_state" extra.
 */
package lt.telnolor.telcoqsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import lt.telnolor.telcoqsdk.signal.AppLogger;

/**
 * Receiver that detects network state changes and broadcasts
 * a network-changed or a no-network intent.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String logTag = NetworkStateReceiver.class.getSimpleName();

    private void sendNoNetworkBroadcast(Context context) {
        AppLogger.getInstance().verbose(logTag, "sendNoNetworkBroadcast");
        Intent intent = new Intent("lt.telnolor.telcoqsdk.no_network");
        context.sendBroadcast(intent);
    }

    private void sendConnectedBroadcast(Context context, NetworkInfo.DetailedState myEvent) {
        AppLogger.getInstance().verbose(logTag, "sendConnectedBroadcast");
        Intent myIntent = new Intent(
                "lt.telnolor.telcoqsdk.network_changed");
        myIntent.putExtra("network_state", myEvent.toString());
        context.sendBroadcast(myIntent);
    }

    /**
     * Returns true for exactly the five mobile types checked: plain, DUN, MMS, HIPRI and SUPL. Any
     * other value, Wi-Fi included, gives false.
     */
    public boolean isMobileType(int type ) {
        if( type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_DUN
            || type == ConnectivityManager.TYPE_MOBILE_MMS ||  type ==  ConnectivityManager.TYPE_MOBILE_HIPRI
            ||  type ==  ConnectivityManager.TYPE_MOBILE_SUPL) {
            return true;
        }
        return false;
    }

    /**
     * Received network state!!
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means there is no default network and is treated as disconnected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) { // connected to the internet

            if (isMobileType( activeNetwork.getType())) {

                NetworkInfo.DetailedState myEvent = activeNetwork.getDetailedState();
                AppLogger.getInstance().verbose(logTag, "changed state to " + myEvent.name());
                // Mobile states such as CONNECTING or DISCONNECTED are logged but not broadcast,
                // so receivers hear of a mobile network only once it is fully connected.
                if (myEvent == NetworkInfo.DetailedState.CONNECTED) {
                    sendConnectedBroadcast(context, myEvent);
                }

            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                NetworkInfo.DetailedState myEvent = activeNetwork.getDetailedState();
                AppLogger.getInstance().verbose(logTag, "changed state to " + myEvent.name());
                // Unlike the mobile branch, each Wi-Fi detailed state is broadcast, including
                // states that are not connected.
                sendConnectedBroadcast(context, myEvent);

            } else {
                // Types that are neither mobile nor Wi-Fi send no broadcast at all.
                AppLogger.getInstance().verbose(logTag, "active network is not mobile:" + activeNetwork.getType());
                // don't do anything
            }
        } else {
            AppLogger.getInstance().verbose(logTag, "activeNetwork null");
            sendNoNetworkBroadcast(context);
        }
    }
}
