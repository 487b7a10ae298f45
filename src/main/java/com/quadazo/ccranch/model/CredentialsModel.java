package com.quadazo.ccranch.model;

import java.io.Serializable;

/**
 * Login saved on the device for a password-manager URL; stored in the local database, not sent to
 * the server.
 */
public class CredentialsModel implements Serializable {

    private String url;
    private String email;
    /**
     * Held exactly as given, in plain text.
     */
    private String password;

    /**
     * There are no setters, so changing a saved login means building a new object.
     */
    public CredentialsModel(String url, String email, String password) {
        this.url = url;
        this.email = email;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
