package cn.net.zalvotia.pabulumlibrary.entity;

/**
 * The connected scale: its firmware version, address and name.
 */
public class BleInfo {
    private String version;
    private String address;
    private String name;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }
}
