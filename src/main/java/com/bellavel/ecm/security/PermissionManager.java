package com.bellavel.ecm.security;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.security.AccessControlEntry;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlEntry;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlList;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.commons.jackrabbit.authorization.AccessControlUtils;

import com.bellavel.ecm.exception.ExceptionNumberEnum;
import com.bellavel.ecm.logger.ECMLogger;

/**
 * Asigna y revoca privilegios de usuarios y grupos sobre rutas del repositorio. Una ruta nula es el
 * nivel del repositorio. Cada cambio se guarda antes de retornar.
 */
public class PermissionManager {

    private static final String PRIVILEGE_READ = "jcr:read";
    private static final String PRIVILEGE_WRITE = "jcr:write";
    private static final String PRIVILEGE_ALL = "jcr:all";

    private final JackrabbitSession session;

    public PermissionManager(JackrabbitSession session) {
        this.session = session;
    }

    /**
     * Privilegios que se asignan a un usuario sobre una ruta y que reporta el SecurityManager.
     *
     * @return lista nueva con jcr:read, jcr:write y jcr:all
     */
    public static List<String> getUserAssignablePermissions() {
        return new ArrayList<>(Arrays.asList(PRIVILEGE_READ, PRIVILEGE_WRITE, PRIVILEGE_ALL));
    }

    /**
     * Agrega una entrada que permite los privilegios al principal del autorizable.
     */
    public void assignPrivileges(String path, Authorizable authorizable, String... privileges) throws RepositoryException {
        JackrabbitAccessControlList acl = AccessControlUtils.getAccessControlList(session, path);
        acl.addEntry(authorizable.getPrincipal(), AccessControlUtils.privilegesFromNames(session, privileges), true);
        session.getAccessControlManager().setPolicy(path, acl);
        session.save();
    }

    /**
     * Quita los privilegios de las entradas del principal en la ruta; una entrada que queda sin
     * privilegios se elimina.
     */
    public void removeAccessControlEntries(String path, Authorizable authorizable, String... privileges) throws RepositoryException {
        JackrabbitAccessControlList acl = AccessControlUtils.getAccessControlList(session, path);
        if (acl != null && removeFromEntries(acl, authorizable.getPrincipal(), privileges)) {
            session.getAccessControlManager().setPolicy(path, acl);
        }
        session.save();
    }

    /**
     * El principal deja de tener los privilegios en la ruta, aunque un ancestro se los conceda: sus
     * entradas en la ruta los pierden y se agrega una entrada que los niega.
     */
    public void revokePrivileges(String path, Authorizable authorizable, String... privileges) throws RepositoryException {
        JackrabbitAccessControlList acl = AccessControlUtils.getAccessControlList(session, path);
        Principal principal = authorizable.getPrincipal();
        removeFromEntries(acl, principal, privileges);
        acl.addEntry(principal, AccessControlUtils.privilegesFromNames(session, privileges), false);
        session.getAccessControlManager().setPolicy(path, acl);
        session.save();
    }

    /**
     * Nombres de los privilegios que se pueden asignar sobre el nodo.
     */
    public List<String> listNodePrivileges(String path) {
        try {
            List<String> names = new ArrayList<>();
            for (Privilege privilege : session.getAccessControlManager().getSupportedPrivileges(path)) {
                names.add(privilege.getName());
            }
            return names;
        } catch (PathNotFoundException ex) {
            ECMLogger.mainLogger.error("No fue posible encontrar el nodo solicitado", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_NODE_NOT_FOUND, path, ex);
        } catch (RepositoryException ex) {
            ECMLogger.mainLogger.error("Excepción generada por el repositorio", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED, ex);
        }
    }

    /**
     * Quita los privilegios (y los que agregan) de las entradas del principal; las entradas
     * afectadas se vuelven a escribir con los privilegios simples que les quedan.
     *
     * @return true si alguna entrada cambio
     */
    private boolean removeFromEntries(JackrabbitAccessControlList acl, Principal principal, String... privileges) throws RepositoryException {
        Set<String> removed = leaves(AccessControlUtils.privilegesFromNames(session, privileges));
        boolean changed = false;
        for (AccessControlEntry entry : acl.getAccessControlEntries()) {
            if (!entry.getPrincipal().getName().equals(principal.getName())) {
                continue;
            }
            Set<String> kept = leaves(entry.getPrivileges());
            if (kept.removeAll(removed)) {
                acl.removeAccessControlEntry(entry);
                if (!kept.isEmpty()) {
                    acl.addEntry(principal, AccessControlUtils.privilegesFromNames(session, kept.toArray(new String[0])),
                            ((JackrabbitAccessControlEntry) entry).isAllow());
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Nombres de los privilegios no agregados que componen los dados.
     */
    private static Set<String> leaves(Privilege[] privileges) {
        Set<String> result = new LinkedHashSet<>();
        for (Privilege privilege : privileges) {
            if (privilege.isAggregate()) {
                for (Privilege aggregated : privilege.getAggregatePrivileges()) {
                    if (!aggregated.isAggregate()) {
                        result.add(aggregated.getName());
                    }
                }
            } else {
                result.add(privilege.getName());
            }
        }
        return result;
    }
}
