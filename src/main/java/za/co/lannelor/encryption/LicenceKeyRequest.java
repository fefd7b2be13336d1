/*
 * Mutable bean that holds the fields of one licence key request; a caller fills it through the
 * setters and the getters expose each value for serialization.
 */
package za.co.lannelor.encryption;

/**
 * The JSON body of a get-licence-key request (written by Jackson from the getters).
 */
public class LicenceKeyRequest {
    /**
     * Until a setter runs, each String field stays null and each int field stays 0.
     */
    private String authToken;
    private String uuId;
    private int entityId;
    private int userId;
    private String deviceId;
    private String publicKey;
    private String devicePlatform;
    private String deviceApplicationVersion;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Jackson derives each JSON key from its getter name, so getUuId yields the key uuId; renaming
     * a getter changes the key the server receives.
     */
    public String getUuId() {
        return uuId;
    }

    public void setUuId(String uuId) {
        this.uuId = uuId;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getDevicePlatform() {
        return devicePlatform;
    }

    public void setDevicePlatform(String devicePlatform) {
        this.devicePlatform = devicePlatform;
    }

    public String getDeviceApplicationVersion() {
        return deviceApplicationVersion;
    }

    public void setDeviceApplicationVersion(String deviceApplicationVersion) {
        this.deviceApplicationVersion = deviceApplicationVersion;
    }
}
