package ru.zenrenix.taxophone.provider.vtm.model;

/**
 * Тип: публичный
 * Описание: класс, содержащий в себе учетные данные
 */
public class Credentials {

    private String key;

    private String secret;

    /**
     * Centre of the geo object these credentials belong to; may be null.
     */
    private GeoObject.GeoPoint coordinates;


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public GeoObject.GeoPoint getCoordinates() {
        return coordinates;
    }

    /**
     * Valid when the coordinates are present and a real fix (see GeoObject.GeoPoint.isValid).
     */
    public boolean isValid() {
        return coordinates != null && coordinates.isValid();
    }
}
