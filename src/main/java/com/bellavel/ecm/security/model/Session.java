package com.bellavel.ecm.security.model;

/**
 * Sesion.
 *
 */
public interface Session {
}
