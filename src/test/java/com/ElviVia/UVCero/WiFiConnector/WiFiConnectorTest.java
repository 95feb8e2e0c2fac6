/*
 * Robolectric tests for WiFiConnector.ConnectToWiFi, judged by the Unity message left in
 * UnityPlayer.lastMessage. At the runner's default SDK, the connector registers a network request
 * with the quoted password. The tests fire its callback: a granted network must be bound to the
 * process and reported true, and a refused one reported false. With SDK_INT forced to 28, it must
 * instead switch Wi-Fi on, save and enable a WPA-PSK configuration, and report true.
 */
package com.ElviVia.UVCero.WiFiConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WiFiConnectorTest {
    private Context context;
    private ConnectivityManager connectivityManager;

    @Before
    public void setUp() {
        // Each test gets a fresh activity for the connector to reach. Clearing lastMessage stops a
        // message from an earlier test from satisfying an assertion.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.lastMessage = null;
        context = UnityPlayer.currentActivity.getApplicationContext();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Connects to "Lab" with "secret" and returns the single callback it registered, so a test can
     * act out the system's answer.
     */
    private ConnectivityManager.NetworkCallback requestNetwork() throws InterruptedException {
        new WiFiConnector().ConnectToWiFi("Lab", "secret");
        assertEquals(1, shadowOf(connectivityManager).getNetworkCallbacks().size());
        return shadowOf(connectivityManager).getNetworkCallbacks().iterator().next();
    }

    @Test
    public void joinsOnAndroid10AndNewer() throws InterruptedException {
        Network network = ShadowNetwork.newInstance(7);
        ConnectivityManager.NetworkCallback callback = requestNetwork();
        // Pulls this callback's stored request from a private static map in Robolectric's
        // connectivity shadow; these internal field names break the lookup if they change.
        Object registration = ReflectionHelpers.<Map<?, ?>>getStaticField(
                ShadowConnectivityManager.class, "networkCallbacks").get(callback);
        NetworkRequest request = ReflectionHelpers.getField(registration, "request");
        assertEquals("\"secret\"", ((WifiNetworkSpecifier) request.getNetworkSpecifier()).wifiConfiguration.preSharedKey);
        callback.onAvailable(network);

        assertEquals(network, connectivityManager.getBoundNetworkForProcess());
        assertEquals("MainCamera.WiFiConnected(true)", UnityPlayer.lastMessage);
    }

    @Test
    public void reportsFalseWhenTheNetworkCannotBeHad() throws InterruptedException {
        requestNetwork().onUnavailable();

        assertEquals("MainCamera.WiFiConnected(false)", UnityPlayer.lastMessage);
    }

    @Test
    public void joinsOnAndroid9AndOlder() throws InterruptedException {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off so the later check proves the connector switched it on.
        wifiManager.setWifiEnabled(false);
        int sdk = Build.VERSION.SDK_INT;
        // The finally block restores the real SDK_INT even if the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            new WiFiConnector().ConnectToWiFi("Lab", "secret");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        assertTrue(wifiManager.isWifiEnabled());
        WifiConfiguration added = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"Lab\"", added.SSID);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals("\"secret\"", added.preSharedKey);
        // The connector enabled that same network id with its boolean argument true.
        assertEquals(added.networkId, shadowOf(wifiManager).getLastEnabledNetwork().first.intValue());
        assertTrue(shadowOf(wifiManager).getLastEnabledNetwork().second);
        assertEquals("MainCamera.WiFiConnected(true)", UnityPlayer.lastMessage);
    }
}
