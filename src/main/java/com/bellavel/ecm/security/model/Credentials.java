package com.bellavel.ecm.security.model;

/**
 * Credenciales del usuario.
 *
 */
public interface Credentials {
}
