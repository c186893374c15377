package ibc.mobile.itrip.models;

/**
 * An AIS receiver reached over the network: brand, model, address and port, and the name of the
 * drawable that pictures it (null or empty for none).
 */
public class AisDeviceModel {

    private String brand;
    private String model;
    private String ip;
    private Integer port;
    private String image;

    public AisDeviceModel(String brand, String model, String ip, Integer port, String image) {
        this.brand = brand;
        this.model = model;
        this.ip = ip;
        this.port = port;
        this.image = image;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getIp() {
        return ip;
    }

    public Integer getPort() {
        return port;
    }

    public String getImage() {
        return image;
    }
}
