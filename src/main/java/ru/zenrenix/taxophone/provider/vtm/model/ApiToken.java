package ru.zenrenix.taxophone.provider.vtm.model;

/**
 * Тип: публичный
 * Описание: класс, содержащий в себе токен авторизации
 */
public class ApiToken {

    private String token;


    /**
     * A no-argument constructor. The token is null until setToken is called.
     */
    public ApiToken() {
        // empty constructor
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
