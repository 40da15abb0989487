/*
 * Serializable bean that carries a repository user's name, full name and password; each accessor
 * stores or returns the field exactly as given, with no validation, copying or transformation.
 */
package com.bellavel.ecm.security.model;

import java.io.Serializable;

/**
 * Usuario del repositorio.
 */
public class ECMUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userName;

    private String fullName;

    private String password;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
