/*
 * Sends one finished scan to the service as a synchronous form POST to scan/save. postScan first
 * turns a single missing speed into -1. It then maps each ScanEntity field, plus device model, SDK
 * level, app name and the device id from NetworkMonitor, into api_scan[...] parameters and returns
 * the raw OkHttp response.
 */
package lt.telnolor.telcoqsdk;

import android.content.Context;
import android.os.Build;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import lt.telnolor.telcoqsdk.entity.ScanEntity;
import lt.telnolor.telcoqsdk.signal.FormParams;
import lt.telnolor.telcoqsdk.network.monitor.NetworkMonitor;

public class ScanUploader {
    private static final String TAG = ScanUploader.class.getSimpleName();
    private OkHttpClient client;
    private String appName;
    /**
     * Used only for the device id sent as api_scan[imei].
     */
    private NetworkMonitor deviceInfo;

    public ScanUploader(Context context, OkHttpClient client, String appName) {
        this.client = client;
        this.appName = appName;
        deviceInfo = new NetworkMonitor(context);
    }


    /**
     * Runs the request on the calling thread through execute(), so on Android it must not be
     * called from the main thread. It changes the passed scan's speed fields, returns null when
     * the call throws IOException, and otherwise hands the open Response to the caller, who must
     * close its body.
     */
    public Response postScan(ScanEntity scan) {
        FormParams formParams = new FormParams();
        // download speed not received but has upload speed
        if (scan.getUploadSpeed() > 0 && scan.getDownloadSpeed() == 0) {
            // When only one direction was measured, the missing one is sent as -1 instead of 0;
            // for example, upload 512 with download 0 becomes download -1. The second check then
            // sees download -1 and leaves upload alone. When both are 0, both stay 0.
            scan.setDownloadSpeed(-1);
        }
        // upload speed not received but has download speed
        if (scan.getDownloadSpeed() > 0 && scan.getUploadSpeed() == 0) {
            scan.setUploadSpeed(-1);
        }
        formParams.add("api_scan[device]", Build.MODEL);
        formParams.add("api_scan[network_name]", scan.getNetworkName());
        formParams.add("api_scan[download_speed]", Integer.toString(scan.getDownloadSpeed()));
        formParams.add("api_scan[upload_speed]", Integer.toString(scan.getUploadSpeed()));
        formParams.add("api_scan[network_type]", scan.getNetworkType());
        // Nullable signal strengths are added only when present, because unboxing a null Integer
        // for Integer.toString would throw NullPointerException.
        if (scan.getGsmSignalStrength() != null)
            formParams.add("api_scan[gsm_signal_strength]", Integer.toString(scan.getGsmSignalStrength()));
        formParams.add("api_scan[gsm_dbm]", scan.getGsmDbm());
        formParams.add("api_scan[gsm_bit_error_rate]", Integer.toString(scan.getGsmBitErrorRate()));
        if (scan.getLteSignalStrength() != null)
            formParams.add("api_scan[lte_signal_strength]", Integer.toString(scan.getLteSignalStrength()));
        formParams.add("api_scan[lte_rsrp]", Integer.toString(scan.getLteRsrp()));
        formParams.add("api_scan[lte_rsrq]", Integer.toString(scan.getLteRsrq()));
        formParams.add("api_scan[lte_rssnr]", Integer.toString(scan.getLteRssnr()));
        formParams.add("api_scan[lte_cqi]", Integer.toString(scan.getLteCqi()));
        formParams.add("api_scan[cid]", Integer.toString(scan.getCid()));
        formParams.add("api_scan[lac]", Integer.toString(scan.getLac()));
        formParams.add("api_scan[enbi]", Integer.toString(scan.getEnbi()));
        // The same value in base 16, so 255 is sent as "ff"; a negative value keeps its minus
        // sign, such as "-1" for -1.
        formParams.add("api_scan[enbi_hex]", Integer.toString(scan.getEnbi(), 16));
        formParams.add("api_scan[psc]", Integer.toString(scan.getPsc()));
        formParams.add("api_scan[wcdma_dbm]", scan.getWcdmaDbm());
        if (scan.getWcdmaSignalStrength() != null)
            formParams.add("api_scan[wcdma_signal_strength]", Integer.toString(scan.getWcdmaSignalStrength()));
        formParams.add("api_scan[ping]", scan.getPing());
        formParams.add("api_scan[latitude]", scan.getLatitude());
        formParams.add("api_scan[longitude]", scan.getLongitude());
        formParams.add("api_scan[app]", appName);
        formParams.add("api_scan[scan_type]", Integer.toString(scan.getScanType()));
        formParams.add("api_scan[imsi]", scan.getImsi());
        formParams.add("api_scan[mcc]", scan.getWifiMcc());
        formParams.add("api_scan[mnc]", scan.getWifiMnc());
        formParams.add("api_scan[country_iso]", scan.getWifiIso());
        formParams.add("api_scan[android_version]", String.valueOf(Build.VERSION.SDK_INT));
        formParams.add("api_scan[imei]", deviceInfo.getDeviceId());
        // Zero leaves the parameter out. ScanController writes its session id into this field, so
        // session 0 is never sent.
        if (scan.getServer() != 0)
            formParams.add("api_scan[server]", String.valueOf(scan.getServer()));

        // detailed wifi
        formParams.add("api_scan[wifi_dbm]", Integer.toString(scan.getWifiDbm()));
        formParams.add("api_scan[wifi_frequency]", Integer.toString(scan.getWifiFrequency()));
        formParams.add("api_scan[wifi_MAC]", scan.getWifiMac());
        formParams.add("api_scan[wifi_BSSID]", scan.getWifiBssid());
        formParams.add("api_scan[wifi_capabilities]", scan.getWifiCapabilities());
        formParams.add("api_scan[wifi_link_speed]", Integer.toString(scan.getWifiLinkSpeed()));

        // Uses the same base URL rule as the settings request: the telcoq.api.url property or the
        // default, followed directly by "scan/save".
        Request request = new Request.Builder().url(System.getProperty("telcoq.api.url", "https://api.scanservice.example/api/v1/") + "scan/save").post(formParams.build()).build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            // The failure is only printed, and the method then returns null.
            e.printStackTrace();
        }

        return response;
    }

}
