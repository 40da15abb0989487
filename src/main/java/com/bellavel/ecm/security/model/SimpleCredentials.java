/*
 * Serializable pair of a user id and password characters.
 */
package com.bellavel.ecm.security.model;

import java.io.Serializable;

public class SimpleCredentials implements Credentials, Serializable {

    private static final long serialVersionUID = -135219973324084208L;

    // Nombre del usuario
    private final String userId;
    // password del usuario.
    private final char[] password;

    public SimpleCredentials(String userId, char[] password) {
        this.userId = userId;
        // Cloning keeps later changes to the caller's array out of this object; a null password
        // throws NullPointerException here.
        this.password = password.clone();
    }

    public String getUserId() {
        return userId;
    }

    public char[] getPassword() {
        return password;
    }
}
