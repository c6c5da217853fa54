/*
 * Holds scan settings bound to JSON, with each getter's @JsonProperty naming its snake_case key.
 * SettingsStore.saveConfig persists the enabled flag, scan type, interval and passive package
 * name. The download URL, upload URL and server id are not stored there.
 */
package lt.telnolor.telcoqsdk.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ScanConfig {
    private String downloadUrl;
    private String uploadUrl;
    private boolean enabled;
    private int scanInterval;
    private int scanType;
    private int serverId;
    private String passivePackageName;


    @JsonProperty("download_url")
    public String getDownloadUrl() {
        return downloadUrl;
    }

    @JsonProperty("upload_url")
    public String getUploadUrl() {
        return uploadUrl;
    }

    @JsonProperty("enabled")
    public boolean isEnabled() {
        return enabled;
    }

    @JsonProperty("scan_interval")
    public int getScanInterval() {
        return scanInterval;
    }

    @JsonProperty("scan_type")
    public int getScanType() {
        return scanType;
    }

    @JsonProperty("server_id")
    public int getServerId() {
        return serverId;
    }

    @JsonProperty("passive_package_name")
    public String getPassivePackageName() {
        return passivePackageName;
    }
}
