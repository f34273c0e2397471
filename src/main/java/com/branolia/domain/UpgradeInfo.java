/*
 * A mutable holder for one upgrade entry. It is filled through setters and then checked with
 * isValid before use.
 */
package com.branolia.domain;

/**
 * One file of the upgrade list: its platform, name, version and download link.
 */
public class UpgradeInfo {
    private String platform;
    private String name;
    private String version;
    private String downloadUrl;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * The check is for null only. An empty string passes, so a blank version or download link
     * still counts as valid.
     */
    public boolean isValid() {
        return platform != null && name != null && version != null && downloadUrl != null;
    }
}
