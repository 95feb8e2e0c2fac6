package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.ElviVia.UVCero.WiFiConnector.WiFiConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The start: does Unity's part and plays the Wi-Fi radio, which does not answer here.
 * Run: mvn -B test -Dtest=UnityExample -Dssid=Lab -Dpassword=secret
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws InterruptedException {
        // Unity sets currentActivity when its player starts, but this stub never does, so the test
        // assigns a Robolectric activity first.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        new WiFiConnector().ConnectToWiFi(System.getProperty("ssid", "Lab"), System.getProperty("password", ""));

        ConnectivityManager connectivityManager = (ConnectivityManager)
                UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(connectivityManager).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }
}
