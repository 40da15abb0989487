package com.bellavel.ecm.security;

/**
 * Acciones sobre usuarios y grupos que ContainerUtils registra en la configuracion de usuarios de
 * Oak; el trabajo lo hace el proveedor de Oak.
 */
public class DefaultAuthorizableActionProvider
        extends org.apache.jackrabbit.oak.spi.security.user.action.DefaultAuthorizableActionProvider {
}
