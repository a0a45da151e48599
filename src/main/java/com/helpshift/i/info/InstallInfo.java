/*
 * Mutable holder for one install's identifiers: app, device, platform, language and SDK version.
 */
package com.helpshift.i.info;

public final class InstallInfo {
    public String appId;
    public String deviceId;
    public String language;
    public String sdkVersion;
    public String platform;

    /**
     * Argument order differs from field order: platform precedes language and sdkVersion.
     */
    public InstallInfo(String appId, String deviceId, String platform, String language, String sdkVersion) {
        this.appId = appId;
        this.sdkVersion = sdkVersion;
        this.deviceId = deviceId;
        this.language = language;
        this.platform = platform;
    }
}
