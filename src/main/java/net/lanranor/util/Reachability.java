/*
 * Reports whether the device currently has a connected network.
 */
package net.lanranor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.lanranor.AppgradeApplication;

public class Reachability {

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppgradeApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no active network.
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network can be active without being connected, so both checks are needed.
        return info != null && info.isConnected();
    }
}
