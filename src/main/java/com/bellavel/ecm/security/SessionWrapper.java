package com.bellavel.ecm.security;

import com.bellavel.ecm.config.ConfigFile;
import com.bellavel.ecm.exception.ExceptionNumberEnum;
import com.bellavel.ecm.logger.ECMLogger;
import com.bellavel.ecm.utils.ContainerUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.SimpleCredentials;
import javax.jcr.Value;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.oak.jcr.repository.RepositoryImpl;

/**
 * Sesion del usuario junto con una sesion del usuario admin sobre el mismo repositorio, para las
 * operaciones que requieren privilegios de administracion. Indica ademas a que modulos tiene acceso
 * el usuario.
 */
public class SessionWrapper {

    private JackrabbitSession userSession;

    private JackrabbitSession adminSession;

    /**
     * Abre la sesion del usuario y la sesion admin, ambas con intervalo de refresco cero. El gestor
     * de tipos de una sesion no se refresca solo: ContainerManager refresca la sesion del usuario
     * despues de que la sesion admin registra o elimina tipos.
     *
     * @param user Usuario
     * @param password Password del usuario
     * @param repository Repositorio
     * @throws javax.jcr.LoginException si las credenciales no son validas
     * @throws RepositoryException en caso de error del repositorio
     */
    public void login(String user, String password, RepositoryImpl repository) throws RepositoryException {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("oak.refresh-interval", 0);
        userSession = (JackrabbitSession) repository.login(new SimpleCredentials(user, password.toCharArray()), null, attributes);
        adminSession = (JackrabbitSession) repository.login(
                new SimpleCredentials(ContainerUtils.ADMIN, ConfigFile.getAdminPassword().toCharArray()), null, attributes);
    }

    public JackrabbitSession getUserSession() {
        return userSession;
    }

    public JackrabbitSession getAdminSession() {
        return adminSession;
    }

    /**
     * Cierra ambas sesiones.
     */
    public void logout() {
        if (userSession != null) {
            userSession.logout();
        }
        if (adminSession != null) {
            adminSession.logout();
        }
    }

    public boolean isNodeTypesModuleVisible() {
        return isModuleVisible(ContainerUtils.MODULE_NODE_TYPES);
    }

    public boolean isUsersModuleVisible() {
        return isModuleVisible(ContainerUtils.MODULE_USERS);
    }

    public boolean isUserGroupsModuleVisible() {
        return isModuleVisible(ContainerUtils.MODULE_GROUPS);
    }

    /**
     * El usuario global ve todos los modulos; los demas, los que tienen en su propiedad moduleAcl o
     * en la de alguno de sus grupos.
     */
    private boolean isModuleVisible(String module) {
        String userId = userSession.getUserID();
        if (ContainerUtils.FOREST.equals(userId)) {
            return true;
        }
        try {
            Authorizable user = adminSession.getUserManager().getAuthorizable(userId);
            if (user == null) {
                return false;
            }
            if (hasModule(user, module)) {
                return true;
            }
            Iterator<Group> groups = user.memberOf();
            while (groups.hasNext()) {
                if (hasModule(groups.next(), module)) {
                    return true;
                }
            }
            return false;
        } catch (RepositoryException ex) {
            ECMLogger.mainLogger.error("No se pudieron leer los modulos del usuario " + userId, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED, ex);
        }
    }

    private static boolean hasModule(Authorizable authorizable, String module) throws RepositoryException {
        Value[] modules = authorizable.getProperty(ContainerUtils.USER_MODULES_PROPERTY);
        if (modules != null) {
            for (Value value : modules) {
                if (module.equals(value.getString())) {
                    return true;
                }
            }
        }
        return false;
    }
}
