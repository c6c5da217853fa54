/*
 * Carries one scan's measurements: speeds, ping, network identity, GSM, LTE and WCDMA signal
 * values, cell ids, Wi-Fi link details and location. It moves them three ways: as JSON through the
 * Jackson @JsonProperty accessors, as Android Parcels through writeToParcel and the private Parcel
 * constructor, and through Java serialization for the file store. Null in a reference field and 0
 * in an int field both mean "no value", and merge relies on this rule to combine partial scans.
 * Several setters silently drop sentinel readings, so an earlier value survives.
 */
package lt.telnolor.telcoqsdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public final class ScanEntity implements Parcelable, Serializable {

    private String networkName;
    /**
     * Speeds are plain ints where 0 means not measured. merge treats them, like every other int
     * field here, as absent when they are 0.
     */
    private int downloadSpeed;
    private int uploadSpeed;
    private String networkType;
    private String ipAddress;
    /**
     * The signal strengths are boxed Integers, so a missing reading stays null. In the Parcel it
     * is written as an absent flag rather than as 0.
     */
    private Integer gsmSignalStrength;
    private String gsmDbm;
    private int gsmBitErrorRate;
    private Integer lteSignalStrength;
    /**
     * These LTE values stay 0 until their setter accepts a reading. An Integer.MAX_VALUE passed to
     * those setters is ignored.
     */
    private int lteRsrp;
    private int lteRsrq;
    private int lteRssnr;
    private int lteCqi;
    private int cid;
    private int lac;
    private int psc;
    private String wcdmaDbm;
    private Integer wcdmaSignalStrength;
    /**
     * ping, the dBm values and the coordinates are held as strings. Like every reference field,
     * each is written to the Parcel behind a presence flag.
     */
    private String ping;
    private int enbi;
    private String latitude;
    private String longitude;
    private String imsi;
    private int scanType;
    private int wifiDbm;
    /**
     * These three fields are exposed to JSON under the keys wifi_mcc, wifi_mnc and wifi_iso,
     * through the getWifi and setWifi accessors.
     */
    private String mcc;
    private String mnc;
    private String iso;
    private int server;
    private int wifiFrequency;
    private int wifiLinkSpeed;
    private String wifiCapabilities;
    private String wifiBssid;
    private String wifiMac;

    /**
     * Parcelable factory that rebuilds an entity through the private Parcel constructor. newArray
     * gives the Parcelable framework typed arrays of this class.
     */
    public static final Creator<ScanEntity> CREATOR = new Creator<ScanEntity>() {
        @Override
        public ScanEntity createFromParcel(Parcel parcel) {
            return new ScanEntity(parcel);
        }

        @Override
        public ScanEntity[] newArray(int size) {
            return new ScanEntity[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Each nullable field is
     * preceded by an int flag: 1 means the value follows, and any other value means the field was
     * null and nothing more is read for it. Adding, removing or reordering a field here without
     * the same change in writeToParcel shifts every later read.
     */
    private ScanEntity(Parcel parcel) {
        if (parcel.readInt() == 1) {
            this.networkName = parcel.readString();
        }
        this.downloadSpeed = parcel.readInt();
        this.uploadSpeed = parcel.readInt();
        if (parcel.readInt() == 1) {
            this.networkType = parcel.readString();
        }
        if (parcel.readInt() == 1) {
            this.ipAddress = parcel.readString();
        }
        // When the flag is not 1, gsmSignalStrength is left null rather than 0, matching its boxed
        // type.
        if (parcel.readInt() == 1) {
            this.gsmSignalStrength = parcel.readInt();
        }
        if (parcel.readInt() == 1) {
            this.gsmDbm = parcel.readString();
        }
        this.gsmBitErrorRate = parcel.readInt();
        if (parcel.readInt() == 1) {
            this.lteSignalStrength = parcel.readInt();
        }
        this.lteRsrp = parcel.readInt();
        this.lteRsrq = parcel.readInt();
        this.lteRssnr = parcel.readInt();
        this.lteCqi = parcel.readInt();
        this.cid = parcel.readInt();
        this.lac = parcel.readInt();
        this.psc = parcel.readInt();
        if (parcel.readInt() == 1) {
            this.wcdmaDbm = parcel.readString();
        }
        if (parcel.readInt() == 1) {
            this.wcdmaSignalStrength = parcel.readInt();
        }
        if (parcel.readInt() == 1) {
            this.ping = parcel.readString();
        }
        this.enbi = parcel.readInt();
        if (parcel.readInt() == 1) {
            this.latitude = parcel.readString();
        }
        if (parcel.readInt() == 1) {
            this.longitude = parcel.readString();
        }
        if (parcel.readInt() == 1) {
            this.imsi = parcel.readString();
        }
        this.scanType = parcel.readInt();
        this.wifiDbm = parcel.readInt();
        this.wifiFrequency = parcel.readInt();
        this.wifiLinkSpeed = parcel.readInt();
        if (parcel.readInt() == 1) {
            this.wifiCapabilities = parcel.readString();
        }
        if (parcel.readInt() == 1) {
            this.wifiBssid = parcel.readString();
        }
        if (parcel.readInt() == 1) {
            this.wifiMac = parcel.readString();
        }
        if (parcel.readInt() == 1) {
            this.mcc = parcel.readString();
        }
        if (parcel.readInt() == 1) {
            this.mnc = parcel.readString();
        }
        if (parcel.readInt() == 1) {
            this.iso = parcel.readString();
        }
        this.server = parcel.readInt();
    }

    /**
     * No-argument constructor for building a scan in code and for Jackson bean creation. Every int
     * starts at 0 and every reference at null, which is the state merge treats as absent.
     */
    public ScanEntity() {
    }

    @JsonProperty("network_name")
    public String getNetworkName() {
        return networkName;
    }

    @JsonProperty("network_name")
    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    /**
     * Integer.MAX_VALUE is treated as an unavailable reading, and the LTE setters use this check
     * to reject it.
     */
    private boolean isValid(int value) {
        return value != Integer.MAX_VALUE;
    }

    /**
     * Overlays c onto this entity field by field: a non-null or non-zero value in c wins, and
     * otherwise this entity keeps its own. For example, if this has lteRsrp -95 and c has 0, the
     * result keeps -95; if c has -101, it becomes -101. A real reading of 0 in c can therefore
     * never replace an existing value. A null c leaves everything unchanged. A new field must be
     * added here as well, or it will not merge.
     */
    public void merge(ScanEntity c) {
        if (c == null) {
            return;
        }
        this.networkName = c.networkName == null ? this.networkName : c.networkName;
        this.downloadSpeed = c.downloadSpeed == 0 ? this.downloadSpeed : c.downloadSpeed;
        this.uploadSpeed = c.uploadSpeed == 0 ? this.uploadSpeed : c.uploadSpeed;
        this.networkType = c.networkType == null ? this.networkType : c.networkType;
        this.ipAddress = c.ipAddress == null ? this.ipAddress : c.ipAddress;
        this.gsmSignalStrength = c.gsmSignalStrength == null ? this.gsmSignalStrength : c.gsmSignalStrength;
        this.gsmDbm = c.gsmDbm == null ? this.gsmDbm : c.gsmDbm;
        // gsmBitErrorRate is a plain int, so unlike the boxed signal strengths it uses the zero
        // test.
        this.gsmBitErrorRate = c.gsmBitErrorRate == 0 ? this.gsmBitErrorRate : c.gsmBitErrorRate;
        this.lteSignalStrength = c.lteSignalStrength == null ? this.lteSignalStrength : c.lteSignalStrength;
        this.lteRsrp = c.lteRsrp == 0 ? this.lteRsrp : c.lteRsrp;
        this.lteRsrq = c.lteRsrq == 0 ? this.lteRsrq : c.lteRsrq;
        this.lteRssnr = c.lteRssnr == 0 ? this.lteRssnr : c.lteRssnr;
        this.lteCqi = c.lteCqi == 0 ? this.lteCqi : c.lteCqi;
        this.cid = c.cid == 0 ? this.cid : c.cid;
        this.lac = c.lac == 0 ? this.lac : c.lac;
        this.psc = c.psc == 0 ? this.psc : c.psc;
        this.wcdmaDbm = c.wcdmaDbm == null ? this.wcdmaDbm : c.wcdmaDbm;
        this.wcdmaSignalStrength = c.wcdmaSignalStrength == null ? this.wcdmaSignalStrength : c.wcdmaSignalStrength;
        this.ping = c.ping == null ? this.ping : c.ping;
        this.enbi = c.enbi == 0 ? this.enbi : c.enbi;
        this.latitude = c.latitude == null ? this.latitude : c.latitude;
        this.longitude = c.longitude == null ? this.longitude : c.longitude;
        this.imsi = c.imsi == null ? this.imsi : c.imsi;
        // scanType and server follow the same zero-means-absent rule, so a scan type or server id
        // of 0 in c is never copied.
        this.scanType = c.scanType == 0 ? this.scanType : c.scanType;
        this.wifiDbm = c.wifiDbm == 0 ? this.wifiDbm : c.wifiDbm;
        this.wifiFrequency = c.wifiFrequency == 0 ? this.wifiFrequency : c.wifiFrequency;
        this.wifiLinkSpeed = c.wifiLinkSpeed == 0 ? this.wifiLinkSpeed : c.wifiLinkSpeed;
        this.wifiCapabilities = c.wifiCapabilities == null ? this.wifiCapabilities : c.wifiCapabilities;
        this.wifiBssid = c.wifiBssid == null ? this.wifiBssid : c.wifiBssid;
        this.wifiMac = c.wifiMac == null ? this.wifiMac : c.wifiMac;
        this.mcc = c.mcc == null ? this.mcc : c.mcc;
        this.mnc = c.mnc == null ? this.mnc : c.mnc;
        this.iso = c.iso == null ? this.iso : c.iso;
        this.server = c.server == 0 ? this.server : c.server;
    }

    @JsonProperty("upload_speed")
    public int getUploadSpeed() {
        return uploadSpeed;
    }

    @JsonProperty("upload_speed")
    public void setUploadSpeed(int uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }

    @JsonProperty("wifi_link_speed")
    public int getWifiLinkSpeed() {
        return wifiLinkSpeed;
    }

    @JsonProperty("wifi_capabilities")
    public String getWifiCapabilities() {
        return wifiCapabilities;
    }

    /**
     * These JSON keys are spelled wifi_BSSID and wifi_MAC in that exact case, unlike the lowercase
     * keys elsewhere.
     */
    @JsonProperty("wifi_BSSID")
    public String getWifiBssid() {
        return wifiBssid;
    }

    @JsonProperty("wifi_MAC")
    public String getWifiMac() {
        return wifiMac;
    }

    /**
     * Returns the iso field under the JSON key wifi_iso. NetworkParams.fillMissing checks it for
     * null before filling it.
     */
    @JsonProperty("wifi_iso")
    public String getWifiIso() {
        return iso;
    }

    @JsonProperty("wifi_mnc")
    public String getWifiMnc() {
        return mnc;
    }

    @JsonProperty("wifi_mcc")
    public String getWifiMcc() {
        return mcc;
    }

    @JsonProperty("server")
    public int getServer() {
        return server;
    }

    @JsonProperty("gsm_signal_strength")
    public void setGsmSignalStrength(Integer gsmSignalStrength) {
        // A reading of 99 is discarded and the earlier value is kept. Null is accepted and clears
        // the field.
        if (gsmSignalStrength != null && gsmSignalStrength == 99) {
            return;
        }
        this.gsmSignalStrength = gsmSignalStrength;
    }

    @JsonProperty("download_speed")
    public void setDownloadSpeed(int downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    @JsonProperty("lte_signal_strength")
    public void setLteSignalStrength(Integer lteSignalStrength) {
        // Rejects both Integer.MAX_VALUE and 99, keeping the previous value. Null clears the
        // field.
        if (lteSignalStrength != null && (!isValid(lteSignalStrength) || lteSignalStrength == 99)) {
            return;
        }
        this.lteSignalStrength = lteSignalStrength;
    }

    @JsonProperty("network_type")
    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    @JsonProperty("download_speed")
    public int getDownloadSpeed() {
        return downloadSpeed;
    }

    @JsonProperty("gsm_bit_error_rate")
    public void setGsmBitErrorRate(int gsmBitErrorRate) {
        this.gsmBitErrorRate = gsmBitErrorRate;
    }

    /**
     * Unlike the GSM and LTE strength setters, this setter filters nothing, so 99 or MAX_VALUE is
     * stored as given.
     */
    @JsonProperty("wcdma_signal_strength")
    public void setWcdmaSignalStrength(Integer wcdmaSignalStrength) {
        this.wcdmaSignalStrength = wcdmaSignalStrength;
    }

    @JsonProperty("ip_address")
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @JsonProperty("network_type")
    public String getNetworkType() {
        return networkType;
    }

    @JsonProperty("lte_rsrp")
    public void setLteRsrp(int lteRsrp) {
        // An Integer.MAX_VALUE reading is ignored, so the field keeps its prior value, which is 0
        // on a fresh entity.
        if (!isValid(lteRsrp)) {
            return;
        }
        this.lteRsrp = lteRsrp;
    }

    @JsonProperty("gsm_dbm")
    public void setGsmDbm(String gsmDbm) {
        this.gsmDbm = gsmDbm;
    }

    /**
     * Returns 0 because writeToParcel writes only ints and strings, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @JsonProperty("ip_address")
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Uses the same MAX_VALUE filtering as setLteRsrp; setLteRssnr and setLteCqi apply it too.
     */
    @JsonProperty("lte_rsrq")
    public void setLteRsrq(int lteRsrq) {
        if (!isValid(lteRsrq)) {
            return;
        }
        this.lteRsrq = lteRsrq;
    }

    @JsonProperty("wcdma_dbm")
    public void setWcdmaDbm(String wcdmaDbm) {
        this.wcdmaDbm = wcdmaDbm;
    }

    @JsonProperty("gsm_signal_strength")
    public Integer getGsmSignalStrength() {
        return gsmSignalStrength;
    }

    @JsonProperty("lte_rssnr")
    public void setLteRssnr(int lteRssnr) {
        if (!isValid(lteRssnr)) {
            return;
        }
        this.lteRssnr = lteRssnr;
    }

    @JsonProperty("ping")
    public void setPing(String ping) {
        this.ping = ping;
    }

    @JsonProperty("gsm_dbm")
    public String getGsmDbm() {
        return gsmDbm;
    }

    @JsonProperty("lte_cqi")
    public void setLteCqi(int lteCqi) {
        if (!isValid(lteCqi)) {
            return;
        }
        this.lteCqi = lteCqi;
    }

    @JsonProperty("latitude")
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    @JsonProperty("gsm_bit_error_rate")
    public int getGsmBitErrorRate() {
        return gsmBitErrorRate;
    }

    @JsonProperty("cid")
    public void setCid(int cid) {
        this.cid = cid;
    }

    @JsonProperty("longitude")
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Returns null when no reading was accepted, because 99 and MAX_VALUE never reach this field.
     */
    @JsonProperty("lte_signal_strength")
    public Integer getLteSignalStrength() {
        return lteSignalStrength;
    }

    @JsonProperty("lac")
    public void setLac(int lac) {
        this.lac = lac;
    }

    @JsonProperty("imsi")
    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    @JsonProperty("lte_rsrp")
    public int getLteRsrp() {
        return lteRsrp;
    }

    @JsonProperty("psc")
    public void setPsc(int psc) {
        this.psc = psc;
    }

    @JsonProperty("wifi_link_speed")
    public void setWifiLinkSpeed(final int wifiLinkSpeed) {
        this.wifiLinkSpeed = wifiLinkSpeed;
    }

    @JsonProperty("wifi_capabilities")
    public void setWifiCapabilities(final String wifiCapabilities) {
        this.wifiCapabilities = wifiCapabilities;
    }

    @JsonProperty("wifi_BSSID")
    public void setWifiBssid(final String wifiBssid) {
        this.wifiBssid = wifiBssid;
    }

    @JsonProperty("wifi_MAC")
    public void setWifiMac(final String wifiMac) {
        this.wifiMac = wifiMac;
    }

    @JsonProperty("lte_rsrq")
    public int getLteRsrq() {
        return lteRsrq;
    }

    @JsonProperty("wifi_dbm")
    public int getWifiDbm() {
        return wifiDbm;
    }

    @JsonProperty("enbi")
    public void setEnbi(int enbi) {
        this.enbi = enbi;
    }

    @JsonProperty("wifi_dbm")
    public void setWifiDbm(final int wifiDbm) {
        this.wifiDbm = wifiDbm;
    }

    @JsonProperty("lte_rssnr")
    public int getLteRssnr() {
        return lteRssnr;
    }

    /**
     * Stores the value unfiltered; a 0 here cannot be told apart from unset when merging.
     */
    @JsonProperty("scan_type")
    public void setScanType(int scanType) {
        this.scanType = scanType;
    }

    /**
     * Writes the shared mcc field, the same field that getWifiMcc, merge and the mcc slot in the
     * Parcel use.
     */
    @JsonProperty("wifi_mcc")
    public void setWifiMcc(String mcc) {
        this.mcc = mcc;
    }

    @JsonProperty("lte_cqi")
    public int getLteCqi() {
        return lteCqi;
    }

    @JsonProperty("wifi_mnc")
    public void setWifiMnc(final String mnc) {
        this.mnc = mnc;
    }

    @JsonProperty("cid")
    public int getCid() {
        return cid;
    }

    @JsonProperty("wifi_iso")
    public void setWifiIso(final String wifiIso) {
        this.iso = wifiIso;
    }

    @JsonProperty("lac")
    public int getLac() {
        return lac;
    }

    @JsonProperty("psc")
    public int getPsc() {
        return psc;
    }

    @JsonProperty("server")
    public void setServer(final int server) {
        this.server = server;
    }

    @JsonProperty("wcdma_dbm")
    public String getWcdmaDbm() {
        return wcdmaDbm;
    }

    @JsonProperty("wifi_frequency")
    public void setWifiFrequency(final int wifiFrequency) {
        this.wifiFrequency = wifiFrequency;
    }

    @JsonProperty("wifi_frequency")
    public int getWifiFrequency() {
        return wifiFrequency;
    }

    @JsonProperty("wcdma_signal_strength")
    public Integer getWcdmaSignalStrength() {
        return wcdmaSignalStrength;
    }

    @JsonProperty("ping")
    public String getPing() {
        return ping;
    }

    @JsonProperty("latitude")
    public String getLatitude() {
        return latitude;
    }

    /**
     * The output includes imsi, coordinates and the IP address. ScanFileStorage logs whole lists
     * of these strings when it loads and saves.
     */
    @Override
    public String toString() {
        return "ScanEntity{" +
                "networkName='" + networkName + '\'' +
                ", downloadSpeed=" + downloadSpeed +
                ", uploadSpeed=" + uploadSpeed +
                ", networkType='" + networkType + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", gsmSignalStrength=" + gsmSignalStrength +
                ", gsmDbm='" + gsmDbm + '\'' +
                ", gsmBitErrorRate=" + gsmBitErrorRate +
                ", lteSignalStrength=" + lteSignalStrength +
                ", lteRsrp=" + lteRsrp +
                ", lteRsrq=" + lteRsrq +
                ", lteRssnr=" + lteRssnr +
                ", lteCqi=" + lteCqi +
                ", cid=" + cid +
                ", lac=" + lac +
                ", psc=" + psc +
                ", wcdmaDbm='" + wcdmaDbm + '\'' +
                ", wcdmaSignalStrength=" + wcdmaSignalStrength +
                ", ping='" + ping + '\'' +
                ", enbi=" + enbi +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", imsi='" + imsi + '\'' +
                ", scanType=" + scanType +
                ", wifiDbm=" + wifiDbm +
                ", mcc='" + mcc + '\'' +
                ", mnc='" + mnc + '\'' +
                ", iso='" + iso + '\'' +
                ", server=" + server +
                ", wifiFrequency=" + wifiFrequency +
                ", wifiLinkSpeed=" + wifiLinkSpeed +
                ", wifiCapabilities='" + wifiCapabilities + '\'' +
                ", wifiBSSID='" + wifiBssid + '\'' +
                ", wifiMAC='" + wifiMac + '\'' +
                '}';
    }

    @JsonProperty("longitude")
    public String getLongitude() {
        return longitude;
    }

    @JsonProperty("enbi")
    public int getEnbi() {
        return enbi;
    }

    @JsonProperty("imsi")
    public String getImsi() {
        return imsi;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them. Each nullable field gets a
     * 1 or 0 presence flag, so a null is never passed to writeString or unboxed for writeInt,
     * which would throw. The flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(networkName != null ? 1 : 0);
        if (networkName != null) {
            dest.writeString(networkName);
        }
        dest.writeInt(downloadSpeed);
        dest.writeInt(uploadSpeed);
        dest.writeInt(networkType != null ? 1 : 0);
        if (networkType != null) {
            dest.writeString(networkType);
        }
        dest.writeInt(ipAddress != null ? 1 : 0);
        if (ipAddress != null) {
            dest.writeString(ipAddress);
        }
        dest.writeInt(gsmSignalStrength != null ? 1 : 0);
        if (gsmSignalStrength != null) {
            dest.writeInt(gsmSignalStrength);
        }
        dest.writeInt(gsmDbm != null ? 1 : 0);
        if (gsmDbm != null) {
            dest.writeString(gsmDbm);
        }
        dest.writeInt(gsmBitErrorRate);
        dest.writeInt(lteSignalStrength != null ? 1 : 0);
        if (lteSignalStrength != null) {
            dest.writeInt(lteSignalStrength);
        }
        dest.writeInt(lteRsrp);
        dest.writeInt(lteRsrq);
        dest.writeInt(lteRssnr);
        dest.writeInt(lteCqi);
        dest.writeInt(cid);
        dest.writeInt(lac);
        dest.writeInt(psc);
        dest.writeInt(wcdmaDbm != null ? 1 : 0);
        if (wcdmaDbm != null) {
            dest.writeString(wcdmaDbm);
        }
        dest.writeInt(wcdmaSignalStrength != null ? 1 : 0);
        if (wcdmaSignalStrength != null) {
            dest.writeInt(wcdmaSignalStrength);
        }
        dest.writeInt(ping != null ? 1 : 0);
        if (ping != null) {
            dest.writeString(ping);
        }
        dest.writeInt(enbi);
        dest.writeInt(latitude != null ? 1 : 0);
        if (latitude != null) {
            dest.writeString(latitude);
        }
        dest.writeInt(longitude != null ? 1 : 0);
        if (longitude != null) {
            dest.writeString(longitude);
        }
        dest.writeInt(imsi != null ? 1 : 0);
        if (imsi != null) {
            dest.writeString(imsi);
        }
        dest.writeInt(scanType);
        dest.writeInt(wifiDbm);
        dest.writeInt(wifiFrequency);
        dest.writeInt(wifiLinkSpeed);
        dest.writeInt(wifiCapabilities != null ? 1 : 0);
        if (wifiCapabilities != null) {
            dest.writeString(wifiCapabilities);
        }
        dest.writeInt(wifiBssid != null ? 1 : 0);
        if (wifiBssid != null) {
            dest.writeString(wifiBssid);
        }
        dest.writeInt(wifiMac != null ? 1 : 0);
        if (wifiMac != null) {
            dest.writeString(wifiMac);
        }
        dest.writeInt(mcc != null ? 1 : 0);
        if (mcc != null) {
            dest.writeString(mcc);
        }
        dest.writeInt(mnc != null ? 1 : 0);
        if (mnc != null) {
            dest.writeString(mnc);
        }
        dest.writeInt(iso != null ? 1 : 0);
        if (iso != null) {
            dest.writeString(iso);
        }
        // server is written last, and the reader also ends with it. Any new field must be placed
        // at the same position in both methods.
        dest.writeInt(server);
    }

    @JsonProperty("scan_type")
    public int getScanType() {
        return scanType;
    }
}
