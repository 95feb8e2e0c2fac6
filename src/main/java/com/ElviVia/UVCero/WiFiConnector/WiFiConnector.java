/*
 * Joins a Wi-Fi network by SSID and optional password for a Unity app and reports the result to
 * Unity by calling the WiFiConnected handler on the "MainCamera" object with "true" or "false". On
 * Android 10 and newer it asks ConnectivityManager for a matching Wi-Fi network. When that network
 * becomes available it binds the whole process to it, then reports "true", and it reports "false"
 * if the request fails. On older versions it adds a WifiConfiguration through WifiManager and
 * reports "true" as soon as it has asked to reconnect, without waiting for the link.
 */
package com.ElviVia.UVCero.WiFiConnector;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.PatternMatcher;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WiFiConnector {
    private Activity unityActivity;
    /**
     * Static, so a later request from any instance can unregister the callback of the one before.
     */
    private static ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Reads UnityPlayer.currentActivity by reflection on the first call and caches it. If the
     * lookup fails, the error is printed and null is returned, so a caller that uses the result
     * throws a NullPointerException.
     */
    Activity getActivity() {
        if(unityActivity == null) {
            try {
                Class unityClass = Class.forName("com.unity3d.player.UnityPlayer");
                unityActivity = (Activity) unityClass.getDeclaredField("currentActivity").get(unityClass);
            } catch (ClassNotFoundException e) {
                System.out.println(e.getMessage());
            } catch (IllegalAccessException e) {
                System.out.println(e.getMessage());
            } catch (NoSuchFieldException e) {
                System.out.println(e.getMessage());
            }
        }

        return unityActivity;
    }

    /**
     * Invokes the static UnitySendMessage by reflection. It returns false only when finding or
     * accessing the class or method fails; an exception thrown inside UnitySendMessage itself is
     * ignored and still yields true.
     */
    private boolean CallUnity(String GameObject, String FunctionName, String Args) {
        boolean result = true;

        try {
            Class unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Method mInstance;
            mInstance = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            mInstance.invoke(unityPlayer, GameObject, FunctionName, Args);
        } catch (ClassNotFoundException e) {
            System.out.println(e.getMessage());
            result = false;
        } catch (NoSuchMethodException e) {
            System.out.println(e.getMessage());
            result = false;
        } catch (IllegalAccessException e) {
            System.out.println(e.getMessage());
            result = false;
        } catch (InvocationTargetException e) {
        }

        return result;
    }

    public void ConnectToWiFi(String SSID, String Password) throws InterruptedException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            //Initialization for Android 10 or newer
            WifiNetworkSpecifier.Builder wifiNetworkSpecifierBuilder = new WifiNetworkSpecifier.Builder()
                    .setSsidPattern(new PatternMatcher(SSID, PatternMatcher.PATTERN_LITERAL));
            // A null or empty password leaves the specifier with no passphrase, so it matches an
            // open network.
            if (!TextUtils.isEmpty(Password)) {
                wifiNetworkSpecifierBuilder.setWpa2Passphrase(Password);
            }
            WifiNetworkSpecifier wifiNetworkSpecifier = wifiNetworkSpecifierBuilder.build();

            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(wifiNetworkSpecifier)
                    .build();

            final ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            // A new call replaces the request of the one before.
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            networkCallback = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    // Binding comes before the message, so the process's sockets already use the
                    // new network when Unity receives WiFiConnected("true").
                    createNetworkRoute(network, connectivityManager);
                    CallUnity("MainCamera", "WiFiConnected", "true");
                }

                @Override
                public void onUnavailable() {
                    CallUnity("MainCamera", "WiFiConnected", "false");
                }
            };

            //Connection
            connectivityManager.requestNetwork(networkRequest, networkCallback);
        } else {
            // Initialization for android 9 or older
            WifiManager wifiManager=(WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Wi-Fi is switched on first so the network added below can be enabled and joined.
            if(!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }

            final WifiConfiguration iotSSIDConf = new WifiConfiguration();
            // WifiConfiguration reads quoted values as ASCII text, so MyNet is stored as "MyNet";
            // the pre-shared key is quoted the same way.
            iotSSIDConf.SSID = String.format("\"%s\"", SSID);
            if (TextUtils.isEmpty(Password)) {
                iotSSIDConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                iotSSIDConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                iotSSIDConf.preSharedKey = String.format("\"%s\"", Password);
            }

            int netId = wifiManager.addNetwork(iotSSIDConf);
            wifiManager.disconnect();
            // Passing true disables the other saved networks, so the reconnect that follows goes
            // to the network identified by netId.
            wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();

            CallUnity("MainCamera", "WiFiConnected", "true");
        }
    }

    /**
     * Routes all of the process's traffic through targetNetwork, using bindProcessToNetwork on
     * Android 6 and newer and the static setProcessDefaultNetwork before that.
     */
    private static void createNetworkRoute(Network targetNetwork, ConnectivityManager connectivityManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            connectivityManager.bindProcessToNetwork(targetNetwork);
        else
            ConnectivityManager.setProcessDefaultNetwork(targetNetwork);
    }
}
