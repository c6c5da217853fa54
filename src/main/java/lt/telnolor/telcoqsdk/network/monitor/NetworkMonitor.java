/*
 * Answers questions about the device's connectivity and radio state by querying the
 * ConnectivityManager, TelephonyManager and WifiManager it obtains once in the constructor, plus
 * system settings for mobile data, airplane mode and data roaming. getReachability classifies the
 * active network, and getIpAddress builds on that result, either decoding the Wi-Fi address or
 * taking the first non-loopback IPv4 interface address on mobile. One CellSignalListener is
 * created per instance: startListening registers it with the given event flags, stopListening
 * unregisters it, and WifiCellScanner attaches its callback through getPhoneListener. The static
 * helpers convert GSM signal units and cell identities.
 */
package lt.telnolor.telcoqsdk.network.monitor;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import lt.telnolor.telcoqsdk.signal.CellSignalListener;
import lt.telnolor.telcoqsdk.signal.SilentLogger;

public final class NetworkMonitor {

    public static final String tag = NetworkMonitor.class
            .getSimpleName();

    private Context context;
    private ConnectivityManager connectivityManager;
    /**
     * getOperatorCode, getCountryIso, getDeviceId and stopListening return null or do nothing when
     * telephonyManager is null; the other telephony methods expect it to be set.
     */
    private TelephonyManager telephonyManager;
    private WifiManager wifiManager;

    /**
     * A single listener instance is shared by startListening, stopListening and getPhoneListener,
     * so unregistering removes the same registration that was made earlier.
     */
    private CellSignalListener phoneListener;

    public NetworkMonitor(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        this.telephonyManager = (TelephonyManager) this.context
                .getSystemService(Context.TELEPHONY_SERVICE);
        this.wifiManager = (WifiManager) this.context
                .getSystemService(Context.WIFI_SERVICE);
        this.phoneListener = new CellSignalListener();
    }

    /**
     * Sentinels: 99 is the unknown value for GSM RSSI and bit error rate, and gsmSignalToDbm
     * returns UNKNOWN_DBM (-1) for an unknown RSSI; GSM_UNKNOWN_BER and UNKNOWN_DBM are
     * package-visible so WifiCellScanner can compare against them.
     */
    static final int GSM_UNKNOWN_BER = 99;
    private static final int UNKNOWN_RSSI = 99;
    static final int UNKNOWN_DBM = -1;

    /**
     * Left-pads the cell identity to 28 bits and returns its upper 20 bits.
     *
     * @param cellIdentity cell identity
     * @return upper 20 bits of the 28-bit cell identity
     */
    public static int toCellIdBits(int cellIdentity) {
        String binaryString = Integer.toBinaryString(cellIdentity);
        // Prefixing 28 zeros and then taking substring(length) keeps exactly the last 28
        // characters, so the low 28 bits survive even for negative or oversized input and the
        // result equals (cellIdentity & 0xFFFFFFF) >>> 8; for example, 0x1234567 yields 0x12345 =
        // 74565.
        String binaryStringFilled = ("0000000000000000000000000000" + binaryString)
                .substring(binaryString.length());
        return Integer.parseInt(binaryStringFilled.substring(0, 20), 2);
    }

    /**
     * Maps the 0–31 GSM RSSI scale linearly to dBm at 2 dB per step, so 0 gives -113, 20 gives -73
     * and 31 gives -51; the unknown markers 99 and -1 give UNKNOWN_DBM.
     */
    public static int gsmSignalToDbm(int signal) {
        if (signal == UNKNOWN_RSSI || signal == -1) return UNKNOWN_DBM;

        return (signal * 2) - 113;
    }

    /**
     * Walks every interface and its addresses in enumeration order and returns the first IPv4
     * address that is not loopback, whichever interface carries it; returns null when there is
     * none or when enumeration throws SocketException.
     */
    private String getLocalIpv4() {
        try {
            Enumeration<NetworkInterface> intfs = NetworkInterface.getNetworkInterfaces();
            while (intfs.hasMoreElements()) {
                NetworkInterface intf = intfs.nextElement();
                Enumeration<InetAddress> addrs = intf.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        Inet4Address ip4Address = (Inet4Address) addr;
                        return ip4Address.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            return null;
        }
        return null;
    }

    /**
     * Registers the shared listener for the PhoneStateListener LISTEN_* bits in flag; a failing
     * listen call is only printed, and the listener is returned either way.
     */
    public CellSignalListener startListening(int flag) {
        try {
            telephonyManager.listen(phoneListener,
                    flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phoneListener;
    }

    /**
     * True while the active network is connected or still connecting; false when there is no
     * active network.
     */
    public boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting())
            return true;
        else
            return false;
    }

    /**
     * Connectivity is checked first, then the mobile case, then Wi-Fi. A mobile network is
     * classified by TelephonyManager's radio network type, not by the NetworkInfo subtype.
     */
    public ReachabilityState getReachability() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnectedOrConnecting()) {
            return ReachabilityState.NotReachable;
        }
        if (isMobileNetwork()) {
            // Types not listed here, including unknown, fall to the default case, so 3G is also
            // the catch-all for mobile.
            switch (telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return ReachabilityState.ReachableViaMobile2G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return ReachabilityState.ReachableViaMobile4G;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return ReachabilityState.ReachableViaMobile3G;
                default: {
                    return ReachabilityState.ReachableViaMobile3G;
                }
            }
        }

        // Reached only for a non-mobile active network; any type other than Wi-Fi becomes
        // ReachableViaOtherConnection.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return ReachabilityState.ReachableViaWiFiNetwork;
        } else {
            return ReachabilityState.ReachableViaOtherConnection;
        }
    }

    /**
     * Returns the Wi-Fi address when reachability is Wi-Fi and connection info is available, and
     * the first local IPv4 address on 2G, 3G or 4G. It returns null otherwise: with no network,
     * with another connection type, or when decoding fails.
     */
    public String getIpAddress() {
        String ip = null;
        WifiInfo wifiInfo = null;
        if (wifiManager != null) {
            wifiInfo = wifiManager.getConnectionInfo();
        }
        ReachabilityState reachabilityState = getReachability();

        if (wifiInfo != null && reachabilityState ==
                ReachabilityState.ReachableViaWiFiNetwork) {
            int iPAddress = wifiInfo.getIpAddress();
            if (ByteOrder.nativeOrder().equals(
                    ByteOrder.LITTLE_ENDIAN)) {
                iPAddress = Integer.reverseBytes(iPAddress);
            }
            byte[] ipByteArray = BigInteger
                    .valueOf(iPAddress).toByteArray();
            try {
                ip = InetAddress.getByAddress(ipByteArray)
                        .getHostAddress();
            } catch (UnknownHostException ex) {
                SilentLogger.error("WIFIIP", "Unable to get host address.");
            }
        } else {
            if (reachabilityState == ReachabilityState.ReachableViaMobile2G
                    || reachabilityState == ReachabilityState.ReachableViaMobile3G
                    || reachabilityState == ReachabilityState.ReachableViaMobile4G) {
                ip = getLocalIpv4();
            }
        }
        return ip;
    }

    /**
     * Counts the plain mobile type and its DUN, HIPRI, MMS and SUPL variants as mobile; false when
     * there is no active network.
     */
    public boolean isMobileNetwork() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            int netType = activeNetworkInfo.getType();
            if (netType == ConnectivityManager.TYPE_MOBILE ||
                    netType == ConnectivityManager.TYPE_MOBILE_DUN ||
                    netType == ConnectivityManager.TYPE_MOBILE_HIPRI ||
                    netType == ConnectivityManager.TYPE_MOBILE_MMS ||
                    netType == ConnectivityManager.TYPE_MOBILE_SUPL) {
                return true;
            }
        }


        return false;
    }

    /**
     * Any exception from the telephony call, such as a SecurityException when the permission is
     * missing, is printed and yields null.
     */
    public String getSubscriberId() {
        String subscriberId = null;
        try {
            subscriberId = telephonyManager.getSubscriberId();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return subscriberId;
    }

    /**
     * Reports roaming for the active network only and answers false when there is none;
     * isDataRoaming reads the user's roaming setting instead.
     */
    public boolean isRoaming() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            return activeNetworkInfo.isRoaming();
        }
        return false;
    }

    /**
     * Returns the subtype name such as LTE or HSPA for mobile, Wifi for Wi-Fi, and an empty string
     * for no network or any other type; WifiCellScanner compares the result with LTE ignoring
     * case.
     */
    public String getNetworkSubtype() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            int netType = activeNetworkInfo.getType();
            if (isMobileNetwork()) {
                return activeNetworkInfo.getSubtypeName();
            } else {
                if (netType == ConnectivityManager.TYPE_WIFI) {
                    return "Wifi";
                }
            }
        }

        return "";
    }

    public String getOperatorName() {
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * The MCC+MNC string of the registered network, or null without a TelephonyManager.
     */
    public String getOperatorCode() {
        return telephonyManager != null ? telephonyManager.getNetworkOperator() : null;
    }

    public String getCountryIso() {
        return telephonyManager != null ? telephonyManager.getNetworkCountryIso() : null;
    }

    public String getDeviceId() {
        try {
            return telephonyManager != null ? telephonyManager.getDeviceId() : null;
        } catch (Exception ex) {
            // Like getSubscriberId: null without the phone-state permission (always from API 29).
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Re-registering with LISTEN_NONE stops all callbacks to the shared listener; any exception is
     * printed and swallowed.
     */
    public void stopListening() {
        try {
            if (telephonyManager != null && phoneListener != null) {
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CellSignalListener getPhoneListener() {
        return phoneListener;
    }

    /**
     * getAllCellInfo exists from API 17; older devices get null without the call, and callers also
     * check for a null list.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public List<CellInfo> getAllCellInfo() {
        List<CellInfo> cellInfos = null;
        int currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cellInfos = telephonyManager.getAllCellInfo();
        }
        return cellInfos;
    }

    /**
     * Returns the first WCDMA entry in list order, or null when there is none or the list is null.
     */
    public CellInfoWcdma getWcdmaCellInfo() {
        List<CellInfo> cellInfoList = getAllCellInfo();
        if (cellInfoList != null) {

            for (CellInfo cellInfo : cellInfoList) {
                if (cellInfo instanceof CellInfoWcdma) {
                    return (CellInfoWcdma) cellInfo;
                }
            }
        }
        return null;
    }

    /**
     * Same search as getWcdmaCellInfo, for the first LTE entry.
     */
    public CellInfoLte getLteCellInfo() {
        List<CellInfo> cellInfoList = getAllCellInfo();
        if (cellInfoList != null) {

            for (CellInfo cellInfo : cellInfoList) {
                if (cellInfo instanceof CellInfoLte) {
                    return (CellInfoLte) cellInfo;
                }
            }
        }
        return null;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    /**
     * Tries the hidden getMobileDataEnabled method by reflection. Any failure falls through to the
     * mobile_data setting, including a null result, which throws while unboxing inside the try; a
     * missing setting reads as -1, meaning disabled.
     */
    public boolean isMobileDataEnabled() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Class connectivityManagerClass = connectivityManager.getClass();
        Method getMobileDataEnabledMethod;
        try {
            getMobileDataEnabledMethod =
                    connectivityManagerClass.getMethod("getMobileDataEnabled");
            Boolean isMobileDataEnabled =
                    (Boolean) getMobileDataEnabledMethod.invoke(connectivityManager);
            return isMobileDataEnabled;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Settings.Global exists from API 17; earlier releases keep the value in Settings.System.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(context.getContentResolver(), "mobile_data", -1) == 1;
        } else {
            return Settings.System.getInt(context.getContentResolver(), "mobile_data", -1) == 1;
        }
    }

    /**
     * Uses the same API 17 split; a missing value (-1) reads as off.
     */
    public boolean isAirplaneModeOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, -1) == 1;
        } else {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, -1) == 1;
        }
    }

    /**
     * Only SIM_STATE_READY counts; absent, locked and unknown states all give false.
     */
    public boolean isSimReady() {
        int simState = telephonyManager.getSimState();
        if (simState == TelephonyManager.SIM_STATE_READY) {
            return true;
        }
        return false;
    }

    /**
     * True whenever the active network is Wi-Fi; unlike isConnected, it does not check whether the
     * network is connected yet.
     */
    public boolean isWifiConnected() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null ||
                activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        return true;
    }

    /**
     * Reads the user's data-roaming setting, not whether the device is roaming now.
     */
    public boolean isDataRoaming() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.DATA_ROAMING, -1) == 1;
        } else {
            return Settings.System.getInt(context.getContentResolver(),
                    "data_roaming", -1) == 1;
        }
    }


}
