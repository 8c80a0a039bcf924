/*
 * A plain user row with two constructors: an empty one used when loading or creating a user field
 * by field, and one taking the sign-up fields. userId and lastSync are set only through their
 * setters.
 */
package com.melteto.models;

/**
 * A user of this device: the row kept in UserDb (password holds the SHA hash, secretKey the auth
 * token) and the body sent when signing up.
 */
public class User {

    private long userId;
    private String name;
    private String username;
    /**
     * This holds the password hash, not the password itself, and is compared as a hash when
     * logging in offline.
     */
    private String password;
    private String email;
    /**
     * The server's auth token for this user, which is later copied into UserAuth.
     */
    private String secretKey;
    /**
     * Stays 0 until set, which reads as never synced.
     */
    private long lastSync;
    private String nationName;

    public User() {
    }

    /**
     * The parameters come in the order username, password, email, name, secretKey. This differs
     * from the field order, so callers must pass name fourth, not second.
     */
    public User(String username, String password, String email, String name, String secretKey) {
        this.username = username;
        this.password = password;
        this.email = email;
        this.name = name;
        this.secretKey = secretKey;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public long getLastSync() {
        return lastSync;
    }

    public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }

    public String getNationName() {
        return nationName;
    }

    public void setNationName(String nationName) {
        this.nationName = nationName;
    }
}
