/*
 * Captures a snapshot of the device's current network identity from a NetworkMonitor and uses it
 * to complete ScanEntity records. fromTelephony reads the operator, country, IP address and
 * subscriber values once. It splits a five-character operator code into mcc and mnc, and on a
 * Wi-Fi connection it uses the SSID as the network name. fillMissing then copies these values into
 * a scan, but only into fields the scan has left null. The class is Serializable, so its fields
 * make up its serialized form.
 */
package lt.telnolor.telcoqsdk.entity;

import android.net.wifi.WifiInfo;

import java.io.Serializable;

import lt.telnolor.telcoqsdk.network.monitor.NetworkMonitor;

public class NetworkParams implements Serializable {

    private String networkType;

    private String networkName;
    private String networkOperatorCode;
    private String iso;
    private String mcc;
    private String mnc;
    private String ipAddress;
    private String imsi;

    public static NetworkParams fromTelephony(final NetworkMonitor source) {
        String networkType = source.getNetworkSubtype();
        String networkName = source.getOperatorName();
        String networkOperatorCode = source.getOperatorCode();
        String iso = source.getCountryIso();
        String mcc = null;
        String mnc = null;
        // Only a code of exactly five characters is split. The first three characters become mcc
        // and the last two become mnc, so "12345" gives "123" and "45". A null code, or a code of
        // any other length, leaves both mcc and mnc null.
        if (networkOperatorCode != null && networkOperatorCode.length() == 5) {
            mcc = networkOperatorCode.substring(0, 3);
            mnc = networkOperatorCode.substring(3);
        }
        // When the subtype string is "Wifi", the operator name is replaced by the SSID from the
        // WifiManager's current connection info. If that info or its SSID is null, the operator
        // name is kept.
        if (networkType.equals("Wifi")) {
            WifiInfo wi = source.getWifiManager().getConnectionInfo();
            if (wi != null && wi.getSSID() != null) {
                networkName = wi.getSSID();
            }
        }
        String ip = source.getIpAddress();
        String imsi = source.getSubscriberId();

        NetworkParams netp = new NetworkParams();

        netp.setImsi(imsi);
        netp.setMcc(mcc);
        netp.setMnc(mnc);
        netp.setIso(iso);
        netp.setNetworkName(networkName);
        netp.setNetworkType(networkType);
        netp.setIpAddress(ip);
        // networkOperatorCode has no setter and is assigned directly. It is read only by toString
        // and is not passed on by fillMissing.
        netp.networkOperatorCode = networkOperatorCode;

        return netp;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    /**
     * A field the scan already holds is never overwritten. The scan's wifi mcc, mnc and iso
     * accessors read and write the same mcc, mnc and iso fields that the scan exposes as wifi_mcc,
     * wifi_mnc and wifi_iso.
     */
    public void fillMissing(final ScanEntity e) {
        if (e.getImsi() == null) {
            e.setImsi(imsi);
        }
        if (e.getWifiMcc() == null) {
            e.setWifiMcc(mcc);
        }
        if (e.getWifiMnc() == null) {
            e.setWifiMnc(mnc);
        }
        if (e.getWifiIso() == null) {
            e.setWifiIso(iso);
        }
        if (e.getNetworkName() == null) {
            e.setNetworkName(networkName);
        }
        if (e.getNetworkType() == null) {
            e.setNetworkType(networkType);
        }
        if (e.getIpAddress() == null) {
            e.setIpAddress(ipAddress);
        }
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    @Override
    public String toString() {
        return "NetworkParams{" +
                "networkType='" + networkType + '\'' +
                ", networkName='" + networkName + '\'' +
                ", networkOperatorCode='" + networkOperatorCode + '\'' +
                ", iso='" + iso + '\'' +
                ", mcc='" + mcc + '\'' +
                ", mnc='" + mnc + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", imsi='" + imsi + '\'' +
                '}';
    }
}
