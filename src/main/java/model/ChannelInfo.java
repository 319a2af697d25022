/*
 * Mutable holder for one parsed channel's attributes. The setters are named after the playlist
 * attributes they receive, so setTvgName and setTvgLogo fill what getName and getLogo return.
 */
package model;

/**
 * One channel of a Kodi playlist.
 */
public class ChannelInfo {

    private String name;
    private String logo;
    private String groupTitle;
    private String url;
    /**
     * The license type and key are kept as given, one pair per channel.
     */
    private String licenseType;
    private String licenseKey;

    public String getName() {
        return name;
    }

    public void setTvgName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setTvgLogo(String logo) {
        this.logo = logo;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }
}
