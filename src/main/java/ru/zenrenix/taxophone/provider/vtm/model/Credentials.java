package ru.zenrenix.taxophone.provider.vtm.model;

/**
 * Тип: публичный
 * Описание: класс, содержащий в себе учетные данные
 */
public class Credentials {

    private String key;

    private String secret;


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
}
