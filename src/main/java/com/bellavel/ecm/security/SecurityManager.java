/*
 * Manages users, groups, per-path privileges and module grants on a JCR repository backed by a
 * document node store, wrapping repository failures in the project's RepositoryException.
 * initializeRepository must run first: it opens the store, builds the repository, logs in through
 * SessionWrapper and creates the UserGroupManager that the user and group methods delegate to.
 * Each public operation first checks the caller's module visibility on the SessionWrapper, rejects
 * the reserved ids "forest" and "admin" where relevant, then works through the admin session,
 * often via PermissionManager. Module grants are kept as a multi-valued "moduleAcl" property on
 * each authorizable. closeResources logs out and shuts the repository down.
 */
package com.bellavel.ecm.security;

import com.bellavel.ecm.ContainerManager;
import com.bellavel.ecm.exception.ExceptionNumberEnum;
import com.bellavel.ecm.exception.RepositoryException;
import com.bellavel.ecm.logger.ECMLogger;
import com.bellavel.ecm.node.MPDataNode;
import com.bellavel.ecm.security.ldap.LdapOakConstructor;
import com.bellavel.ecm.security.model.ECMUser;
import com.bellavel.ecm.security.model.VisibleTreeInfo;
import com.bellavel.ecm.store.DocumentStoreManager;
import com.bellavel.ecm.utils.ContainerUtils;
import com.bellavel.ecm.utils.Validation;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.LoginException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Repository;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.Value;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.security.AccessControlException;
import javax.jcr.security.AccessControlPolicy;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlEntry;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlManager;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.oak.jcr.repository.RepositoryImpl;
import org.apache.jackrabbit.oak.plugins.document.DocumentNodeStore;
import org.apache.jackrabbit.oak.plugins.document.DocumentStoreException;
import org.apache.jackrabbit.oak.spi.security.authorization.accesscontrol.ImmutableACL;
import org.apache.jackrabbit.value.StringValue;

/**
 * 
 * The SecurityManager class
 *
 */
public class SecurityManager {
    
     /** MSJ_REPOSITORY_EXCEPTION */
    private static final String MSJ_REPOSITORY_EXCEPTION = "Excepción generada por el repositorio";
    
    /** MSJ_STORE_CONNECTION_ERROR */
    private static final String MSJ_STORE_CONNECTION_ERROR = "Error de conexión al almacen de documentos";
    
    /** MSJ_ADMIN_HAS_ALL_PRIVILEGES */
    private static final String MSJ_ADMIN_HAS_ALL_PRIVILEGES = "Usuario administrativo posee todos los privilegios, no es posible modificar ACEs";
    
    /** MSJ_UNSUPPORTED_OPERATION */
    private static final String MSJ_UNSUPPORTED_OPERATION = "Operación no soportada por el repositorio";
    
    /** MSJ_NODE_NOT_FOUND */
    private static final String MSJ_NODE_NOT_FOUND = "No fue posible encontrar el nodo solicitado";
    
    /** PRINCIPAL */
    private static final String PRINCIPAL = "principalId";
    
    /** userManager */
    private UserGroupManager userManager;
    
    /**
     * Holds both the logged-in user's session, used for identity and visibility checks, and the
     * admin session, used for most reads and writes; null until initializeRepository succeeds and
     * again after closeResources.
     */
    private SessionWrapper sessionWrapper;
    
    /**
     * Built from docStore during initializeRepository and cast to RepositoryImpl both for login
     * and for shutdown in closeResources.
     */
    private Repository repository;
   
    /**
     * Document node store for the path passed to initializeRepository; it backs the repository,
     * and its connection failures surface as DocumentStoreException in the methods below.
     */
    private DocumentNodeStore docStore;
    
    // PERMISSIONS DEFINITION
    /**  PRIVILEGE_NODE_TYPE_DEFINITION_MANAGEMENT */
    private static final String PRIVILEGE_NODE_TYPE_DEFINITION_MANAGEMENT = "jcr:nodeTypeDefinitionManagement";
    /** PRIVILEGE_GROUP_MANAGEMENT */
    private static final String PRIVILEGE_GROUP_MANAGEMENT = "rep:userManagement";
    /** PRIVILEGE_USER_MANAGEMENT */
    private static final String PRIVILEGE_USER_MANAGEMENT = "rep:userManagement";
    /** PRIVILEGE_NODE_TYPE_MANAGEMENT */
    private static final String PRIVILEGE_NODE_TYPE_MANAGEMENT = "jcr:nodeTypeManagement";
    /** PRIVILEGE_WRITE */
    private static final String PRIVILEGE_WRITE = "jcr:write";
    /** PRIVILEGE_READ_ACCESS */
    private static final String PRIVILEGE_READ_ACCESS = "jcr:readAccessControl";
    /** PRIVILEGE_MODIFY_ACCESS */
    private static final String PRIVILEGE_MODIFY_ACCESS = "jcr:modifyAccessControl";
    /** PRIVILEGE_VERSION_MANAGEMENT */
    private static final String PRIVILEGE_VERSION_MANAGEMENT = "jcr:versionManagement";
    /** PRIVILEGE_READ */
    private static final String PRIVILEGE_READ = "jcr:read";
    // PERMISSIONS PATH NODE
    /** USER_MANAGEMENT_PATH */
    private static final String USER_MANAGEMENT_PATH = "/rep:security/rep:authorizables";
    /** GROUP_MANAGEMENT_PATH */
    private static final String GROUP_MANAGEMENT_PATH = "/rep:security/rep:authorizables";
    /** REPOSITORY_PATH_PREFFIX */
    private static final String REPOSITORY_PATH_PREFFIX = "/rep:";
    /** FILE_NODE_TYPE */
    private static final String FILE_NODE_TYPE = "nt:file";
       
    
    
    /**
     * Inicializa el SecurityManager
     *
     * @param path the path
     * @param user the user
     * @param password the password
     * @throws RepositoryException the repository exception
     */
    public void initializeRepository(String user, String password, String path){
        // The checks and steps run in order: credentials are validated before any store is opened,
        // so a null or "admin" login never touches the document store. The login and connection
        // failures caught below become RepositoryException codes (18, ERROR_UNDEFINED or
        // ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE), with the cause only logged.
        try{
            if(user == null || password == null){
                ECMLogger.mainLogger.error("Usuario o password nulos");
                throw new RepositoryException(26);
            }
            // Login as "admin" is refused with the same code 18 as bad credentials, so callers
            // cannot tell the two cases apart.
            if(user.equals("admin")){
                ECMLogger.mainLogger.error("El inicio de sesion con el usuario admin no esta permitido");
                throw new RepositoryException(18);
            }
            // The store must exist before the repository can be built from it, and the repository
            // before the session login, which is why these lines cannot be reordered.
            docStore = DocumentStoreManager.getNodeStore(path);
            repository = ContainerUtils.crearRepositorio(docStore);
    	    sessionWrapper=new SessionWrapper();
    	    sessionWrapper.login(user, password, (RepositoryImpl)repository);
	    	// UserGroupManager gets the admin session, not the user's, so permission checks for
	    	// user and group calls must happen in this class before delegating.
	    	userManager = new UserGroupManager(sessionWrapper.getAdminSession());
        } catch(LoginException ex){
                ECMLogger.mainLogger.error("No se pudo iniciar sesión en repositorio con credenciales. Usuario o password incorrecto", ex);
                throw new RepositoryException(18);
            
        } catch (javax.jcr.RepositoryException ex) {
                ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
                throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
        catch(DocumentStoreException ex){
                ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR,ex);
                throw new RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        }
    }
    
    /**
     * Cierra los recursos usados por el SecurityManager
     */
    public void closeResources(){
        // Logout happens before shutdown so the sessions are released while the repository is
        // still running; nulling sessionWrapper makes a second call skip the logout.
        if(sessionWrapper!=null){
            sessionWrapper.logout();
            sessionWrapper = null;
        }
        if(repository!=null){
            ((RepositoryImpl)repository).shutdown();
        }
    }
    
    /**
     * Crea un módulo en el usuario indicado
     *
     * @param module the module
     * @param userId the user id
     */
    private void createModuleOnPrincipal(String userId, String module) {
        // Appends one module name to the principal's "moduleAcl" property through the admin
        // session; it does not check for an existing entry, so granting the same module twice
        // stores it twice.
        ECMLogger.mainLogger.info("[createModuleInUser] Asignando módulo "+module+" al usuario "+userId);
        try {
            JackrabbitSession session = sessionWrapper.getAdminSession();
            UserManager um = session.getUserManager();
            Authorizable authorizable = um.getAuthorizable(userId);
            if (authorizable==null)
                throw  new RepositoryException(ExceptionNumberEnum.ERROR_USER_NOT_FOUND,userId);             
            // A principal that has never had modules has no property, so a missing value is
            // treated as an empty array rather than failing.
            Value [] acl = authorizable.getProperty("moduleAcl");
            if(acl==null)
                acl = new Value[0];
            // Arrays.asList is wrapped in an ArrayList because the fixed-size list it returns
            // would reject add.
            List<Value> modules = new ArrayList<Value>(Arrays.asList(acl));
            modules.add(new StringValue(module));
            Value [] updModules = modules.toArray(new Value[0]);
            authorizable.setProperty("moduleAcl",updModules);
            // Nothing is persisted until this save; if it fails, the change stays only in the
            // admin session's pending state and the exception is rethrown as ERROR_UNDEFINED.
            session.save();
        } catch (DocumentStoreException ex) {
        	ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
                throw new RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        }
        catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        
        }
        ECMLogger.mainLogger.info("[createModuleInUser] Asignado correctamente módulo "+module+ " al usuario "+userId);
    }
    
    
    /**
     * Elimina un módulo del usuario indicado
     *
     * @param module the module
     * @param userId the user id
     */
    private void removeModuleOnPrincipal(String userId, String module) {
        // Removes a module grant from the principal and, for known module names, also strips the
        // access control entries that module relied on before rewriting "moduleAcl". The property
        // update and the entry removals share one admin session save at the end.
        try {
            JackrabbitSession session = sessionWrapper.getAdminSession();
            UserManager um = session.getUserManager();
            Authorizable authorizable = um.getAuthorizable(userId);
            if (authorizable ==null)
                throw  new RepositoryException(ExceptionNumberEnum.ERROR_USER_NOT_FOUND,userId);             
            // As in createModuleOnPrincipal, an absent property is read as no modules, which still
            // lets the switch below clear entries for an unknown principal's module.
            Value [] acl = authorizable.getProperty("moduleAcl");
            if(acl==null)
                acl = new Value[0];
            List<Value> modules = new ArrayList<>(Arrays.asList(acl));
            // The "users" and "groups" modules share the same entries under
            // /rep:security/rep:authorizables and on "/", so these flags record whether the other
            // module is still granted and must keep them.
            boolean hasGroups = false, hasUsers = false;
            for(Value currentModule : modules){
                if(currentModule.getString().equals("users")){
                    hasUsers = true;
                }
            }
            for(Value currentModule : modules){
                if(currentModule.getString().equals("groups")){
                    hasGroups = true;
                }
            }
            // PermissionManager is built on the same admin session, so its entry removals are
            // saved together with the property update by the save at the end.
            PermissionManager permissionManager = new PermissionManager(session);
            // Only "nodeTypes", "groups" and "users" have entries to clean up; any other module
            // name falls to default and only its "moduleAcl" value is removed.
            switch (module) {
                case "nodeTypes":
                    permissionManager.removeAccessControlEntries(null, authorizable, PRIVILEGE_NODE_TYPE_DEFINITION_MANAGEMENT);
                    break;
                case "groups":
                    // Example: modules [users, groups], revoking "groups" gives hasUsers true, so
                    // no entries are removed, because the users module still needs the same read,
                    // write and management rights.
                    if (!hasUsers) {
                        permissionManager.removeAccessControlEntries(GROUP_MANAGEMENT_PATH, authorizable, PRIVILEGE_READ, PRIVILEGE_WRITE, PRIVILEGE_GROUP_MANAGEMENT);
                        permissionManager.removeAccessControlEntries("/", authorizable, PRIVILEGE_READ, PRIVILEGE_READ_ACCESS, PRIVILEGE_MODIFY_ACCESS);
                        permissionManager.removeAccessControlEntries(null, authorizable, PRIVILEGE_READ_ACCESS, PRIVILEGE_MODIFY_ACCESS);
                    }   break;
                case "users":
                    // Mirror of the "groups" case: the entries are kept while the principal still
                    // holds "groups". The list here adds jcr:nodeTypeManagement, which the groups
                    // case does not remove.
                    if (!hasGroups) {
                        permissionManager.removeAccessControlEntries(USER_MANAGEMENT_PATH, authorizable, PRIVILEGE_READ, PRIVILEGE_WRITE, PRIVILEGE_NODE_TYPE_MANAGEMENT, PRIVILEGE_GROUP_MANAGEMENT);
                        permissionManager.removeAccessControlEntries("/", authorizable, PRIVILEGE_READ, PRIVILEGE_READ_ACCESS, PRIVILEGE_MODIFY_ACCESS);
                        permissionManager.removeAccessControlEntries(null, authorizable, PRIVILEGE_READ_ACCESS, PRIVILEGE_MODIFY_ACCESS);
                    }   break;
                default:
                    break;
            }
            
            // Scans the whole list and keeps the last matching index, so only one copy is removed.
            // Example: [users, groups, users] removing "users" gives hitIndex 2 and leaves [users,
            // groups].
            int i = 0, hitIndex = -1;
            for(Value currentModule : modules){
                if(currentModule.getString().equals(module)){
                    hitIndex = i;
                }
                i++;
            }
            // If the module was never granted, hitIndex stays -1 and the property is rewritten
            // unchanged.
            if(hitIndex >= 0){
                modules.remove(hitIndex);
            }
            Value [] updModules = modules.toArray(new Value[0]);
            // The shortened array replaces the whole property; an empty array is written rather
            // than removing the property.
            authorizable.setProperty("moduleAcl",updModules);        
            session.save();
        } catch (DocumentStoreException ex) {
        	ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
                throw new RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        }
        catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        
        }
    }    
    
    /**
     * Registra un usuario en el repositorio
     *
     * @param user the user
     */
    public void registerUser(ECMUser user){
        ECMLogger.mainLogger.info("[registerUser] Creando el usuario "+user.getUserName());
        // Creating users requires the caller's users module; without it the call fails with
        // ERROR_UNDEFINED before anything is logged as created.
        if (!this.sessionWrapper.isUsersModuleVisible())
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        this.userManager.registerUser(user);
    }
    
    
    /**
     * Actualiza el usuario en el repositorio con datos incompletos
     *
     * @param user the user
     */
    public void updateUser(ECMUser user){
        ECMLogger.mainLogger.info("[updateUser] Actualizando el usuario " + user.getUserName());
        // Same users-module gate as registerUser; the actual update is delegated to
        // UserGroupManager, which works on the admin session.
        if (!this.sessionWrapper.isUsersModuleVisible())
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        this.userManager.updateUser(user);
        ECMLogger.mainLogger.info("[updateUser] Usuario " + user.getUserName() + " actualizado correctamente");
    }
    
    /**
     * Cambia la contraseña de un usuario a la contraseña indicada
     *
     * @param newPassword the new password
     * @param userId the user id
     */
    public void changeUserPassword(String userId,String newPassword){
        // The reserved ids are refused with code 22 before any session is consulted, so even a
        // caller with the users module cannot change them.
        if("forest".equals(userId)){
            ECMLogger.mainLogger.error("Intento de cambio de contraseña sobre forest");
            throw new RepositoryException(22);
        }
        if("admin".equals(userId)){
            ECMLogger.mainLogger.error("Intento de cambio de contraseña sobre admin");
            throw new RepositoryException(22);
        }
                    
    	// Callers may always change their own password; changing someone else's requires the users
    	// module.
    	if(!this.sessionWrapper.getUserSession().getUserID().equals(userId) && !this.sessionWrapper.isUsersModuleVisible())
    		throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        this.userManager.changeUserPassword(userId,newPassword);
    }
    
    /**
     * Elimina un usuario de repositorio
     *
     * @param userId the user id
     */
    public void removeUser(String userId){
        // Checks run in a fixed order: reserved ids first (code 22), then the users module
        // (ERROR_UNDEFINED), then self-deletion (code 22), so the error returned depends on which
        // rule is hit first.
        if("forest".equals(userId)){
            ECMLogger.mainLogger.error("Intento de borrar el usuario 'forest'");
            throw new RepositoryException(22);
        }
        if("admin".equals(userId)){
            ECMLogger.mainLogger.error("Intento de borrar el usuario 'admin'");
            throw new RepositoryException(22);
        }        
        if(!this.sessionWrapper.isUsersModuleVisible())
      		throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);            
        // The user session's id is compared so that a caller cannot delete the account it is
        // logged in with.
        if(this.sessionWrapper.getUserSession().getUserID().equals(userId)){
            ECMLogger.mainLogger.error("Intento de borrarse a si mismo");
            throw new RepositoryException(22);
        }
    	this.userManager.removeUser(userId);
    }
    
    /**
     * Lista todos los usuarios del repositorio
     * 
     * @param offset the offset
     * @param maxCount the max count
     * 
     * @return the list
     */
    public List<ECMUser> listUsers(Integer offset,Integer maxCount){
        // Either the users or the groups module is enough to list users; the caller's own id is
        // passed through so the listing can take it into account.
        if (this.sessionWrapper.isUsersModuleVisible() || this.sessionWrapper.isUserGroupsModuleVisible() )        
            return this.userManager.listUsers(this.sessionWrapper.getUserSession().getUserID(),offset,maxCount);
        throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);            
    }
    
    /**
     * Lista los grupos de un usuario
     *
     * @param userId the user id
     * @return the user groups
     */
    public List<String> getUserGroups(String userId){
        // Unlike the neighbouring methods, this delegates with no module check of its own.
        return this.userManager.getUserGroups(userId);
    }
    
    /**
     * Crea un grupo del nombre especificado
     *
     * @param groupName the group name 
     */
    public void createGroup(String groupName){
        ECMLogger.mainLogger.info("[createGroup] Creando el grupo "+groupName);
        // Group creation requires the groups module; the log line after it is only reached when
        // UserGroupManager returns without throwing.
        if (!this.sessionWrapper.isUserGroupsModuleVisible()) 
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        this.userManager.createGroup(groupName);
        ECMLogger.mainLogger.info("[createGroup] Grupo "+groupName+ " creado correctamente");
    }
    
    /**
     * Elimina un grupo específico
     *
     * @param groupName the group name 
     */
    public void removeGroup(String groupName){
        ECMLogger.mainLogger.info("[removeGroup] Eliminando el grupo "+groupName);
        // Same groups-module gate as createGroup.
        if(!this.sessionWrapper.isUserGroupsModuleVisible()){
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
        this.userManager.removeGroup(groupName);
        ECMLogger.mainLogger.info("[removeGroup] Grupo "+groupName+ " eliminado correctamente");
    }    
    
    /**
     * Lista todos los grupos del repositorio
     *
     * @param offset the offset
     * @param maxCount the max count
     * @return the list
     */
    public List<String> listGroups(Integer offset,Integer maxCount){
        // Listing groups requires the groups module; offset and maxCount are handed through
        // unchanged.
        if(!this.sessionWrapper.isUserGroupsModuleVisible()){
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
        return this.userManager.listGroups(offset,maxCount);
    }
    
    /**
     * Agrega el usuario al grupo especificado
     *
     * @param groupName the group name
     * @param userId the user id
     */
    public void addUserToGroup(String groupName,String userId){
        // Reserved ids are refused before the module check, mirroring the other user-mutating
        // methods.
        if ("forest".equals(userId)){
            ECMLogger.mainLogger.error("Intento de agregar al usuario 'forest' a un grupo");
            throw new RepositoryException(22);            
        }
        if ("admin".equals(userId)){
            ECMLogger.mainLogger.error("Intento de agregar al usuario 'admin' a un un grupo");
            throw new RepositoryException(22);            
        }        
        if(!this.sessionWrapper.isUserGroupsModuleVisible()){
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }    
        // Adding a member is done by rebuilding the full member list and replacing it through
        // updateGroupUsers, which runs the groups-module check a second time.
        List<ECMUser> groupMembers = this.userManager.listGroupMembers(groupName);
        List<String> members = new ArrayList<>();
        for(ECMUser groupMember : groupMembers){
            members.add(groupMember.getUserName());
        }
        // The list is not deduplicated: if userId is already a member it is passed on twice, and
        // the outcome is left to UserGroupManager.updateGroupUsers.
        members.add(userId);
        this.updateGroupUsers(groupName, members);
    }
    
    /**
     * Actualiza la lista de usuario de un grupo
     *
     * @param groupName the group name
     * @param users the users
     */
    public void updateGroupUsers(String groupName, List<String> users){
            // The given list is passed whole to UserGroupManager.updateGroupUsers, which
            // addUserToGroup relies on to replace the group's membership.
            if(!this.sessionWrapper.isUserGroupsModuleVisible()){
                throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
            }
            this.userManager.updateGroupUsers(groupName, users);
    }    
    
    /**
     * Lista los usuarios que pertenecen al grupo dado
     *
     * @param groupName the group name
     * @return the list
     */
    public List<ECMUser> listGroupMembers(String groupName){
            // Requires the groups module; addUserToGroup calls UserGroupManager directly for the
            // same data after its own check.
            if(!this.sessionWrapper.isUserGroupsModuleVisible()){
                throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
            }            
            return this.userManager.listGroupMembers(groupName);
    }
    
    /**
     * Lista los permisos del nodo indicado
     * 
     * @return the list
     * 
     */
    public List<String> listNodePrivileges(String path){
            // Reads privileges through the admin session and a fresh PermissionManager, with no
            // module visibility check in this method.
            JackrabbitSession session = sessionWrapper.getAdminSession(); 
            PermissionManager permissionManager = new PermissionManager(session);
            return permissionManager.listNodePrivileges(path);
    }
    
    
    /**
     * listPrincipalAuthorizedPaths
     *
     * @param principalName the principalName
     * @return the list of paths the user has access to
     */
    public List<String> listPrincipalAuthorizedPaths(String principalName){
        try {
            // Collects the non-internal paths where the principal has an allow entry carrying at
            // least one user-assignable privilege. Either management module is enough; the
            // reserved ids are then refused with code 22, and an unknown principal gives
            // ERROR_USER_NOT_FOUND.
            if (!this.sessionWrapper.isUsersModuleVisible() &&
                !this.sessionWrapper.isUserGroupsModuleVisible() )        
                throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);            
            if (principalName.equals("forest") ){
                ECMLogger.mainLogger.error("Intento de listar los path autorizados del usuario 'forest'");
                throw new RepositoryException(22);                            
            }
            if (principalName.equals("admin") ){
                ECMLogger.mainLogger.error("Intento de listar los path autorizados del usuario 'admin'");
                throw new RepositoryException(22);                            
            }
            JackrabbitSession session = sessionWrapper.getAdminSession(); 
            UserManager um = session.getUserManager();
            Authorizable authorizable = um.getAuthorizable(principalName);
            if (authorizable==null)
                throw  new RepositoryException(ExceptionNumberEnum.ERROR_USER_NOT_FOUND,principalName);             
            // Only privileges in this list count, so a path granting only other privileges is left
            // out of the result.
            List<String> userAssignablePermissions = PermissionManager.getUserAssignablePermissions();
            JackrabbitAccessControlManager accessControlManager = (JackrabbitAccessControlManager) session.getAccessControlManager();
            Principal userPrincipal =  authorizable.getPrincipal();
            // Effective policies are requested for just this principal, so each returned policy is
            // an ACL relevant to it at some path.
            AccessControlPolicy[] policies = accessControlManager.getEffectivePolicies(Collections.singleton(userPrincipal));
            Set<String> paths = new HashSet<>();
            for(AccessControlPolicy policy : policies){
                if(policy instanceof ImmutableACL){
                    ImmutableACL aclPolicy = (ImmutableACL) policy;
                    String path = aclPolicy.getPath();
                    // Policies with no path and those under "/rep:" such as the authorizables tree
                    // are skipped, so the result holds only content paths.
                    if (path==null || path.isEmpty() || path.startsWith(REPOSITORY_PATH_PREFFIX)) 
                        continue;
                    List<JackrabbitAccessControlEntry> entries = aclPolicy.getEntries();
                    for(JackrabbitAccessControlEntry entry : entries){
                        // Deny entries are ignored; one assignable allow privilege is enough, and
                        // the inner break stops checking further privileges of that entry.
                        if(entry.isAllow()){
                            for(Privilege priv : entry.getPrivileges()){
                                // Example: an entry allowing jcr:read at /docs adds "/docs" if
                                // jcr:read is in the assignable list; a second matching entry at
                                // /docs is absorbed by the HashSet.
                                if(userAssignablePermissions.contains(priv.getName())){
                                    paths.add(path);
                                    break;
                                }
                            }
                        }
                    }
                } else{
                    ECMLogger.mainLogger.warn("Política de tipo " + policy.getClass().getName() + " no utilizada");
                }
            }
            // The set removes duplicate paths and sorting gives callers a stable alphabetical
            // order.
            List<String> result = new ArrayList<>(paths);
            Collections.sort(result);
            return result;
        } catch (DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR,ex);
            throw new RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION,ex);
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
    }    
    
    /**
     * Obtiene los permisos del usuario o grupo dado sobre el path
     *
     * @param principalName the principal name
     * 
     * @param path the path
     * @return the list
     * 
     */
    public List<String> listPrincipalPermissionsInPath(String principalName,String path){
        // A caller may always query its own permissions; querying another principal requires the
        // users or the groups module.
        try {
            // PERMISO USUARIO ACTUAL
            if (!this.sessionWrapper.getUserSession().getUserID().equals(principalName) && 
                !this.sessionWrapper.isUsersModuleVisible() && 
                !this.sessionWrapper.isUserGroupsModuleVisible())
                      throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);        
            // For the reserved ids the full assignable list is returned without consulting the
            // repository, because those accounts are treated as holding every privilege.
            List<String> permissions = PermissionManager.getUserAssignablePermissions();
            if (principalName.equals("forest") ){
                ECMLogger.mainLogger.warn(MSJ_ADMIN_HAS_ALL_PRIVILEGES);
                return permissions;
            } 
            if (principalName.equals("admin")){    
                    ECMLogger.mainLogger.warn(MSJ_ADMIN_HAS_ALL_PRIVILEGES);
                    return permissions;
            }
            // The admin session is used so that the check can read another principal's access
            // control, which the user session may not allow.
            JackrabbitSession session = sessionWrapper.getAdminSession(); 
            List<String> authPaths = new ArrayList<>();
            JackrabbitAccessControlManager acm = (JackrabbitAccessControlManager) session.getAccessControlManager();
            UserManager um = session.getUserManager();
            Authorizable user = um.getAuthorizable(principalName);            
            if (user==null)
                throw  new RepositoryException(ExceptionNumberEnum.ERROR_USER_NOT_FOUND,principalName);             
            // authPaths is filled with privilege names, not paths: each assignable privilege the
            // principal holds on path is appended in list order.
            getPermissionsOnPath(acm,permissions,user,authPaths,path);
            return authPaths;            
        } catch (UnsupportedRepositoryOperationException ex) {
            ECMLogger.mainLogger.error(MSJ_UNSUPPORTED_OPERATION, ex);
            throw new RepositoryException(16);
        } catch (PathNotFoundException pExc){
            ECMLogger.mainLogger.error(MSJ_NODE_NOT_FOUND,pExc);
            throw new RepositoryException(ExceptionNumberEnum.ERROR_NODE_NOT_FOUND,path);
        } 
        catch (DocumentStoreException ex) {
        	ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR,ex);
                throw new RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION,ex);
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
    }

    /**
     * Obtiene los permisos desde el PermissionManager en el path dado
     *
     * @param acm the acm
     * @param permissions the permissions
     * @param user the user
     * @param authPaths the auth paths
     * @param path the path
     * @throws RepositoryException 
     */
    private void getPermissionsOnPath(JackrabbitAccessControlManager acm, List<String> permissions, Authorizable user, List<String> authPaths, String path) throws javax.jcr.RepositoryException {
        // Each privilege is tested on its own so that one unknown or rejected privilege does not
        // hide the others; results are appended to authPaths, which the caller owns.
        for(String privilege : permissions){
            try {
                // hasPrivileges evaluates the principal's effective rights on path, so grants
                // inherited from ancestors or from groups count as well.
                boolean hasPrivilege = acm.hasPrivileges(path,Collections.singleton(user.getPrincipal()), new Privilege[] {acm.privilegeFromName(privilege)});
                if (hasPrivilege)
                    authPaths.add(privilege);    
            } catch(AccessControlException exc){
                // An AccessControlException for one privilege is logged at debug and that
                // privilege is simply left out of the result.
                ECMLogger.mainLogger.debug("No tiene el privilegio " + privilege, exc);
                if(exc.getMessage().contains("No such privilege")){
                }
            }
        }
    }        
            
        
    
    /**
     * Asigna o revoca los privilegios indicados a un usuario sobre un path
     *
     * @param privilegios the privileges
     * @param path the path
     * @param principalName the principal name
     * @throws RepositoryException 
     */
    private void assignOrRevokePrivileges(boolean esAsignacion, String path, String principalName, String... privilegios){
        // principalName must be non-empty and pass name validation; failures report the parameter
        // as "principalId".
        if (Validation.isNullOrEmpty(principalName))
            throw new RepositoryException(ExceptionNumberEnum.ERROR_NULL_PARAMETER,PRINCIPAL);
        Validation.validateName(PRINCIPAL, principalName);   
        // Reserved ids return silently with only a warning, unlike the methods that throw code 22,
        // so assign and revoke calls on them are no-ops.
        if (principalName.equals("forest") ){
            ECMLogger.mainLogger.warn(MSJ_ADMIN_HAS_ALL_PRIVILEGES);
            return;
        }
        if (principalName.equals("admin")){
            ECMLogger.mainLogger.warn(MSJ_ADMIN_HAS_ALL_PRIVILEGES);
            return;            
        }
        try {
            JackrabbitSession session = sessionWrapper.getAdminSession();
            // A ContainerManager bound to the admin session is used to load the target node and to
            // check file nodes out and in.
            ContainerManager cont = new ContainerManager();
            cont.initializeRepository(session);
            UserManager um = session.getUserManager();
            Authorizable authorizable = um.getAuthorizable(principalName);
            if (authorizable==null)
                throw  new RepositoryException(ExceptionNumberEnum.ERROR_USER_NOT_FOUND,principalName);   
            // Loading the node first also makes a missing path fail with ERROR_NODE_NOT_FOUND
            // before any privilege is changed.
            MPDataNode data = cont.retrieveDataNodeByPath(path);
            // File nodes are checked out before their access control changes and checked back in
            // afterwards, so the change is made while the file is checked out.
            if (data.isFile())
                cont.checkOut(path);
            PermissionManager permissionManager = new PermissionManager(session);
            if (esAsignacion) 
                permissionManager.assignPrivileges(path, authorizable, privilegios);
            else{
                // Revocation first reads every assignable privilege the principal currently holds
                // here, then removes the requested ones to learn what must survive.
                List<String> currentPermissions = this.listPrincipalPermissionsInPath(principalName, path);
                boolean removeJcrAll = false;
                // Example: current [jcr:read, jcr:write, jcr:versionManagement] and revoking
                // jcr:write leaves [jcr:read, jcr:versionManagement] to re-grant after the revoke.
                for (String privilege : privilegios) {
                    if (privilege.equals("jcr:all")) {
                        removeJcrAll = true;
                    }
                    currentPermissions.remove(privilege);
                }
                // When jcr:all is revoked, jcr:versionManagement is added back to the survivors,
                // so the principal keeps version management after losing jcr:all.
                if (removeJcrAll) {
                    currentPermissions.add(PRIVILEGE_VERSION_MANAGEMENT);
                }
                // The requested privileges are revoked first and the survivors re-granted second;
                // if nothing survives, no assignment is made.
                permissionManager.revokePrivileges(path, authorizable, privilegios);
                if (!currentPermissions.isEmpty()) {
                    permissionManager.assignPrivileges(path, authorizable, currentPermissions.toArray(new String[0]));
                }
            }
            // Check-in mirrors the check-out above and runs only after the privilege change has
            // completed without an exception.
            if (data.isFile())
                cont.checkIn(path);   
        } catch (UnsupportedRepositoryOperationException ex) {
            ECMLogger.mainLogger.error(MSJ_UNSUPPORTED_OPERATION, ex);
            throw new RepositoryException(16,ex);
        } catch (PathNotFoundException pExc){
            ECMLogger.mainLogger.error(MSJ_NODE_NOT_FOUND,pExc);
            throw new RepositoryException(ExceptionNumberEnum.ERROR_NODE_NOT_FOUND,path,pExc);
        } catch (DocumentStoreException ex) {
        	ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR,ex);
                throw new RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION,ex);
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED,ex);
        }
    }
    
    
    /**
     * Asigna el privilegio indicado al usuario o grupo dado sobre el path
     *
     * @param privileges the privileges
     * @param path the path
     * @param principalName the principal name
     */
    public void assignPrivileges(String path,String principalName, String... privileges){
        // Assigning privileges requires the users or the groups module; validation and the
        // reserved-id handling follow in assignOrRevokePrivileges.
        if(!this.sessionWrapper.isUsersModuleVisible() && !this.sessionWrapper.isUserGroupsModuleVisible())
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);

    	assignOrRevokePrivileges(true, path, principalName, privileges);
    }
    
    /**
     * Remueve el privilegio indicado al usuario o grupo dado sobre el path
     *
     * @param privileges the privileges
     * @param path the path
     * @param principalName the principal name
     * @throws RepositoryException 
     */
    public void revokePrivileges(String path,String principalName, String... privileges){
        // Same module gate as assignPrivileges; the surviving privileges are recomputed and
        // re-granted in assignOrRevokePrivileges.
        if(!this.sessionWrapper.isUsersModuleVisible() && !this.sessionWrapper.isUserGroupsModuleVisible())
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);

    	assignOrRevokePrivileges(false, path, principalName, privileges);
    }

    
    /**
     * Lista los modulos a los que tiene acceso un usuario o grupo
     *
     * @param principalName the principal name
     * @return the list
     */
    public List<String> listPrincipalAuthorizedModules(String principalName){
        try {
        	// Reserved ids are refused with code 22; any other name that has no authorizable
        	// yields an empty list rather than an error.
        	if (principalName.equals("forest")){
        		ECMLogger.mainLogger.error("Intento de listar modulos autorizados al usuario 'forest'");
        		throw new RepositoryException(22);
        	}
        	if (principalName.equals("admin")){
        		ECMLogger.mainLogger.error("Intento de listar modulos autorizados al usuario 'admin'");
        		throw new RepositoryException(22);
        	}        		
        	List<String> authModules = new ArrayList<>();
        	JackrabbitSession session = sessionWrapper.getAdminSession();
        	UserManager um = session.getUserManager();
                Authorizable authorizable = um.getAuthorizable(principalName);
                if(authorizable!=null) {
                    // Missing "moduleAcl" means no modules; each stored value is converted to its
                    // string, so duplicates stored by createModuleOnPrincipal appear more than
                    // once.
                    Value [] acl = authorizable.getProperty("moduleAcl");
                    if(acl==null)
                        acl = new Value[0];
                    List<Value> modules = new ArrayList<Value>(Arrays.asList(acl));
                    for(Value module : modules){
                        	authModules.add(module.getString());
                    }
                }
                return authModules;
      	} catch (UnsupportedRepositoryOperationException ex) {
	      	ECMLogger.mainLogger.error(MSJ_UNSUPPORTED_OPERATION,ex);
                throw new RepositoryException(16);
      	} catch (DocumentStoreException ex) {
	      	ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR,ex);
                throw new RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
      	} catch (javax.jcr.RepositoryException ex) {
	      	ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION,ex);
                throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
      	}                
    }
    
    
    /**
     * Asigna el privilegio a un modulo
     *
     * @param principalName the principal name
     * @param module the module
     */
    public void assignPrivilegeOnModule(String module, String principalName){
        // Reserved ids are checked before the module gate, so they are refused with code 22
        // whatever the caller's modules are.
        if (principalName.equals("forest")){
        	ECMLogger.mainLogger.error("Intento de asignar privilegios a modulos con el usuario 'forest'");
       		throw new RepositoryException(22);
       	}
       	if (principalName.equals("admin")){
       		ECMLogger.mainLogger.error("Intento de asignar privilegios a modulos con el usuario 'admin'");
       		throw new RepositoryException(22);
       	}        		
        // Either management module lets the caller grant any module name; the name itself is not
        // validated before being stored.
        if(!this.sessionWrapper.isUsersModuleVisible() && !this.sessionWrapper.isUserGroupsModuleVisible())
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
    	createModuleOnPrincipal(principalName,module);
    }
    
    
    /**
     * Remueve el privilegio a un modulo
     *
     * @param principalName the principal name
     * @param module the module
     */
    public void revokePrivilegeOnModule(String module,String principalName){
    	// Same order of checks as assignPrivilegeOnModule: reserved ids first, then the module
    	// gate.
    	if (principalName.equals("forest")){
        	ECMLogger.mainLogger.error("Intento de revocar privilegios a modulos con el usuario 'forest'");
       		throw new RepositoryException(22);
       	}
       	if (principalName.equals("admin")){
       		ECMLogger.mainLogger.error("Intento de revocar privilegios a modulos con el usuario 'admin'");
       		throw new RepositoryException(22);
       	}
        if(!this.sessionWrapper.isUsersModuleVisible() && !this.sessionWrapper.isUserGroupsModuleVisible())
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        // Removal also strips the access control entries tied to "nodeTypes", "users" or "groups",
        // as handled in removeModuleOnPrincipal.
        removeModuleOnPrincipal(principalName,module);
    }
    
    /**
     * Indica si se encuentra habilitada la autenticación LDAP
     *
     * @return true, if is ldap authentication enabled
     */
    public boolean isLdapAuthenticationEnabled(){
        // Delegates entirely to LdapOakConstructor.verifyLdapLogin.
        return LdapOakConstructor.verifyLdapLogin();
    }    
    
    /**
     * Lista todos con el nombre del usuario que contienen ademas el permiso indicado
     *
     * @param permission the permission
     * @param user the user
     * @return the paths with permission
     */
    private List<String> getPathsWithPermission(String user, String permission) throws javax.jcr.RepositoryException {
        // Returns the sorted paths of the principal's effective ACLs on which it actually holds
        // the given privilege, used by getVisibleTreeInfo for jcr:read.
        JackrabbitSession jcrSession = sessionWrapper.getAdminSession();
        UserManager um = jcrSession.getUserManager();
        Authorizable authorizable = um.getAuthorizable(user);
        // An unknown user yields an empty list rather than an error, so getVisibleTreeInfo then
        // shows nothing.
        if (authorizable==null)
            return new ArrayList<String>();
        Principal userPrincipal = authorizable.getPrincipal();
        JackrabbitAccessControlManager acMgr = (JackrabbitAccessControlManager) jcrSession.getAccessControlManager();
        AccessControlPolicy [] policies = acMgr.getEffectivePolicies(Collections.singleton(userPrincipal));
        // A list of one, kept so the loop below can test several privileges with the same code.
        List<String> permissions = Arrays.asList(permission);
        List<String> resultPaths = new ArrayList<>();
        for (AccessControlPolicy policy : policies) {
            // Only ImmutableACL exposes a path, so other policy types are skipped.
            if (!(policy instanceof ImmutableACL)) {
                continue;
            }
            ImmutableACL p = (ImmutableACL) policy;
            String path = p.getPath();
            for (String privilege : permissions) {
                // Having an ACL at a path does not mean read access there, so each ACL path is
                // re-checked with hasPrivileges; null paths are tested but never added.
                boolean hasPrivilege = acMgr.hasPrivileges(path,Collections.singleton(userPrincipal), new Privilege[] {acMgr.privilegeFromName(privilege)});
                if (hasPrivilege && path!=null) 
                    resultPaths.add(path);
            }
        }
        // Sorting puts every ancestor path before its descendants, since a prefix sorts first,
        // which the containment check in getVisibleTreeInfo relies on.
        Collections.sort(resultPaths);
        return resultPaths;
        
    }
    
    
    /**
     * Método que retorna las carpetas raiz visibles para el usuario que esta usando el repositorio
     *
     * @return the visible tree info
     */
    public VisibleTreeInfo getVisibleTreeInfo(){
        // Computes the top-level entries the current user can browse: folders go to the folder
        // list, readable files outside any readable folder go to otherFiles.
        VisibleTreeInfo resultInfo = new VisibleTreeInfo();

    	try{
            JackrabbitSession session = this.sessionWrapper.getUserSession();    		
            List<String> roots = new ArrayList<>();
            List<String> otherFiles = new ArrayList<>();
            // "forest" sees every folder directly under the root, ordered by creation time, found
            // by a query instead of by ACL inspection; its otherFiles list stays empty.
            if(this.sessionWrapper.getUserSession().getUserID().equals("forest")){
                String statement = "SELECT * FROM [nt:folder] AS s WHERE ISCHILDNODE(s, [/]) ORDER BY [jcr:created] ASC";
                QueryManager queryManager = session.getWorkspace().getQueryManager();
                Query query = queryManager.createQuery(statement, "JCR-SQL2");
                QueryResult result = query.execute();               
                NodeIterator iterator = result.getNodes();
                while (iterator.hasNext()){
                    Node childNode = iterator.nextNode();
                    roots.add(childNode.getPath());
                }
            } else{
    		// Other users start from the sorted paths where they hold jcr:read, so their roots are
    		// the highest readable folders, not necessarily children of "/".
    		List<String> readPaths = this.getPathsWithPermission(this.sessionWrapper.getUserSession().getUserID(), PRIVILEGE_READ);
    		Map<String,Node> nodesMap = new HashMap<>();
    		List<String> nodePaths = new ArrayList<>();
    		for(int i=0; i<readPaths.size(); i++){
    			String path = readPaths.get(i);
    			// Internal "/rep:" paths are dropped; the remaining nodes are loaded once and kept
    			// in nodesMap keyed by path for the containment loop.
    			if (!path.startsWith(REPOSITORY_PATH_PREFFIX)){
    				Node node = session.getNode(path);
    				nodesMap.put(node.getPath(), node);
    				nodePaths.add(path);
    			}
    		}

    		// Each node is compared only with earlier ones, which is enough because the sort
    		// places ancestors before descendants.
    		for(int i=0; i<nodePaths.size(); i++){
                        boolean isContained = false;
    			Node nodeI = nodesMap.get(nodePaths.get(i));
                        String pathI = nodeI.getPath();
                        // Folders get a trailing "/" so a prefix test matches only real
                        // descendants. Example: "/a/" does not prefix "/ab/", so /ab is not
                        // treated as inside /a.
                        if(!nodeI.isNodeType(FILE_NODE_TYPE)){
                            pathI = pathI + "/";
                        }                                            
                            // Only folder nodes can contain others; files earlier in the list are
                            // never used as a container.
                            for(int j=0; j<i; j++){
                                Node nodeJ = nodesMap.get(nodePaths.get(j));
                                String pathJ = nodeJ.getPath();
                                if(!nodeJ.isNodeType(FILE_NODE_TYPE)){
                                   pathJ = pathJ + "/";
                                   // Example: readable [/a, /a/b, /ab] gives "/a/b/" starting with
                                   // "/a/" and a depth difference of 1, so /a/b is hidden while /a
                                   // and /ab stay as roots.
                                   if(pathI.startsWith(pathJ) && (nodeI.getDepth() - nodeJ.getDepth() >= 1)){
                                        isContained = true;
                                        break;
                                   }                               
                                }                            
                            }
                        // An uncontained node becomes a root folder, or an entry of otherFiles if
                        // it is an nt:file.
                        if(!isContained) {
                            if(nodeI.isNodeType(FILE_NODE_TYPE)){                                
                                otherFiles.add(nodeI.getPath());
                            } else {
                                roots.add(nodeI.getPath());
                            }
                        }
                    }
                }
    		// Any JCR failure while querying or loading nodes is rethrown as ERROR_UNDEFINED with
    		// the cause attached.
    		resultInfo.setFolders(roots);    
    		resultInfo.setOtherFiles(otherFiles);
    		return resultInfo;
    	} catch (javax.jcr.RepositoryException e){
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED, e);
    	}
    }
    
    /**
     * correctUserPermissions
     *
     * @param user
     * @param jcrSession 
     */
    public static void correctUserPermissions(String user, JackrabbitSession jcrSession){
        // Removes the user's jcr:versionManagement entries from every nt:folder in the workspace,
        // using the session passed in rather than this class's sessions, which is why the method
        // can be static.
        String getFoldersQuery = "SELECT * FROM [nt:folder]"; 
  	try {
                QueryManager qm = jcrSession.getWorkspace().getQueryManager();
        	Query query = qm.createQuery(getFoldersQuery, "JCR-SQL2");
            QueryResult result = query.execute();
            NodeIterator nodeIterator = result.getNodes();
            PermissionManager pm = new PermissionManager(jcrSession);
            UserManager um = jcrSession.getUserManager();
            Authorizable authorizable = um.getAuthorizable(user);
            // A user with no authorizable only logs a warning and returns, so callers get no
            // error.
            if(authorizable==null){
                ECMLogger.mainLogger.warn("{} no puede obtener su propio autorizable", user);
                return;
            }
            // The query result covers every folder, so the loop touches the whole folder tree;
            // whether entries are saved is left to PermissionManager or the caller.
            while(nodeIterator.hasNext()){
                Node node = nodeIterator.nextNode();
                pm.removeAccessControlEntries(node.getPath(), authorizable,PRIVILEGE_VERSION_MANAGEMENT);//Remover sobre el path la entry de este tipo.
            }
        } catch (javax.jcr.RepositoryException e){
            // Repository errors are only logged here; the method never throws, so callers cannot
            // tell whether the removal happened.
            ECMLogger.mainLogger.error("Ocurri\ufffd un error al intentar corregir permisos para {} ", user );
	}  
    }
}
