/*
 * Immutable holder of the server client id, which may be null; UserProvider creates it from the
 * session.
 */
package ru.zenrenix.taxophone.provider.user.models;

/**
 * The signed-in user as the server knows it.
 */
public class User {

    private final Integer id;

    public User(Integer id) {
        this.id = id;
    }

    /**
     * The server's client id; null when it is not known.
     */
    public Integer getId() {
        return id;
    }
}
