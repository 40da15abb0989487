/*
 * Manages repository users and groups through a Jackrabbit admin session: it creates, updates,
 * lists and removes them, and maps JCR and document-store failures to the application's
 * RepositoryException after logging them. Most public methods call executeAction with an integer
 * action code: 1 creates a user, 2 creates a group, 3 changes a password, 4 syncs group members, 5
 * lists members, 6 removes an authorizable and 7 updates a full name. Arguments that an action
 * does not use are filled with empty strings, a blank ECMUser or an empty list. Action 4 calls
 * listGroupMembers, which re-enters executeAction with action 5. User and group listings run
 * UserManager queries and wrap unexpected errors in SecurityException.
 */
package com.bellavel.ecm.security;

import com.bellavel.ecm.exception.ExceptionNumberEnum;
import com.bellavel.ecm.exception.RepositoryException;
import com.bellavel.ecm.logger.ECMLogger;
import com.bellavel.ecm.security.model.ECMUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jcr.InvalidItemStateException;
import javax.jcr.ItemExistsException;
import javax.jcr.ReferentialIntegrityException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.Value;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.version.VersionException;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.Query;
import org.apache.jackrabbit.api.security.user.QueryBuilder;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.oak.plugins.document.DocumentStoreException;
import org.apache.jackrabbit.value.StringValue;

public class UserGroupManager {

	/**
	 * Used with the literal ids "forest" and "admin" to hide these accounts from member and user
	 * listings.
	 */
	private final static String ANONYMOUS="anonymous";
	/**
	 * These messages are only logged; the rethrown exceptions carry numeric codes and the cause,
	 * not this text.
	 */
	private final static String MSJ_REPOSITORY_EXCEPTION = "Excepción generada por el repositorio";
	private final static String MSJ_ITEM_EXISTS = "Excepción de item existente bloqueando este nodo";
	private final static String MSJ_REFERENTIAL_INTEGRITY = "Violación de integridad referencial bloqueando este nodo";
	private final static String MSJ_CONSTRAINT_VIOLATION = "Violación de restricciones bloqueando este nodo";
	private final static String MSJ_INVALID_ITEM_STATE = "Item en estado inválido intentando bloquear este nodo";
	private final static String MSJ_VERSION_ERROR = "Error de versionamiento intentando bloquear este nodo";
	private final static String MSJ_LOCK_ERROR = "Error no manejado en el bloqueo";
	private final static String MSJ_NO_SUCH_NODE_TYPE = "No existe el tipo de nodo del dato a bloquear";
	private final static String MSJ_STORE_CONNECTION_ERROR = "Error de conexión al almacen de documentos.";
	/**
	 * Read privilege granted to a user on the group's node when they join it in action 4, and
	 * revoked when they leave.
	 */
	private static final String PRIVILEGE_READ = "jcr:read";

	/**
	 * Every operation reads and writes through this one session, and changes stay transient until
	 * a branch calls save().
	 */
	private JackrabbitSession adminSession;

	public UserGroupManager(JackrabbitSession adminSession) {
		this.adminSession = adminSession;
	}

	/**
	 * Obtiene la lista de grupos a los que se encuentra asociado el usuario cuyo id es
	 * pasado por parámetro.
	 * Si el usuario no tiene grupos, retorna una lista vacía.
	 * @param userName ID del usuario
	 * @return Lista de grupos
	 */
    public List<String> getUserGroups(String userName) {
    	// An unknown id gives null from getAuthorizable, so the loop is skipped and an empty list
    	// is returned.
    	List<String> groups = new ArrayList<>();
        try {        	
            final UserManager um = adminSession.getUserManager(); 
            Authorizable user = um.getAuthorizable(userName);
            if (user != null) {    	        	       	
            	// In Jackrabbit, memberOf includes groups reached through nested membership, not
            	// only direct ones.
            	Iterator<Group> groupIterator = user.memberOf(); 
                while(groupIterator.hasNext()) {
                	Group grupo = groupIterator.next(); 
                	groups.add(grupo.getID());
                }     	
            }
            return groups;
        } catch (UnsupportedRepositoryOperationException ex){
       	 	// UnsupportedRepositoryOperationException subclasses javax.jcr.RepositoryException, so
       	 	// it is caught first to get its own code.
       	 	ECMLogger.mainLogger.error("Operación no soportada por el repositorio", ex);	
            throw new RepositoryException(16);
        } 
        catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED, ex);
        }  
        catch (DocumentStoreException ex) {
            // DocumentStoreException is unchecked, so it is caught apart from the JCR hierarchy;
            // here the cause is logged but not attached.
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        }
    }	
	
	
	/**
	 * Ejecuta la operación de usuarios o grupos indicada por action.
	 */
	private List<ECMUser> executeAction(int action, ECMUser newUser,
			String authorizableId, String newPassword, List<String> users) {
		// Returns the member list only for action 5; every other action, including an unknown
		// code, falls through to an empty list.
		try{
		UserManager um = adminSession.getUserManager();

			switch (action) {
			case 1:
				// The lookup is not typed, so a group holding the id also blocks creation with
				// code 19.
				Authorizable user = um.getAuthorizable(newUser.getUserName());
				if (user != null) {
					throw new RepositoryException(19);
				}
				User currentUser = um.createUser(newUser.getUserName(),newUser.getPassword());
				currentUser.setProperty("fullName", new StringValue(newUser.getFullName()));
				adminSession.save();
			break;
			case 2:
				Authorizable group = um.getAuthorizable(authorizableId);
				if (group != null) {
					throw new RepositoryException(20);
				}
				um.createGroup(authorizableId);
				adminSession.save();
				break;
			case 3:
				// A group id fails with AuthorizableTypeException (code 1), as in option 5.
				User userToUpdate = um.getAuthorizable(authorizableId, User.class);
				if (userToUpdate == null)
					throw new RepositoryException(ExceptionNumberEnum.ERROR_USER_NOT_FOUND, authorizableId);
				// The new password takes effect only once the save below succeeds.
				userToUpdate.changePassword(newPassword);
				adminSession.save();	
				break;
			// Syncs membership so that it equals users: previous [ana, bob] and users [bob, carl]
			// leave associated [carl] and disassociated [ana].
			case 4:
				Group groupToUpdate = um.getAuthorizable(authorizableId, Group.class);
				if (groupToUpdate == null)
					throw new RepositoryException(ExceptionNumberEnum.ERROR_USER_NOT_FOUND, authorizableId);
				final String groupPath = groupToUpdate.getPath();
				// System ids never appear here, because listGroupMembers filters them, so they are
				// never disassociated.
				final List<ECMUser> previousMembers = listGroupMembers(authorizableId);
				List<String> disassociated = new ArrayList<>();
				// The copy keeps the caller's list intact; matched ids are removed so that only
				// new ids remain. A null users list throws here.
				List<String> associated = new ArrayList<>(users);				
				for (ECMUser member : previousMembers) {
					String groupMember = member.getUserName();
					// remove drops one occurrence only, so a duplicated new id such as [bob, bob]
					// leaves one bob to be added again.
					if (!associated.remove(groupMember))
						disassociated.add(groupMember);
				}
				// An unknown new member is refused before anything changes.
				List<Authorizable> newMembers = new ArrayList<>();
				for (String id : associated) {
					Authorizable newMember = um.getAuthorizable(id);
					if (newMember == null)
						throw new RepositoryException(ExceptionNumberEnum.ERROR_USER_NOT_FOUND, id);
					newMembers.add(newMember);
				}
				// Members are removed before they are added, and one save at the end persists
				// membership and access entries together.
				final PermissionManager permissionManager = new PermissionManager(adminSession);
				if (!disassociated.isEmpty()) {
					groupToUpdate.removeMembers(disassociated.toArray(new String[0]));
					for (String id : disassociated)
						permissionManager.removeAccessControlEntries(groupPath, um.getAuthorizable(id), PRIVILEGE_READ);
				}
				if (!associated.isEmpty()) {
					groupToUpdate.addMembers(associated.toArray(new String[0]));
					for (Authorizable newMember : newMembers)
						permissionManager.assignPrivileges(groupPath, newMember, PRIVILEGE_READ);
				}			
				adminSession.save();
				break;
			case 5:
				List<ECMUser> ret = new ArrayList<ECMUser>();
				// The existing comment applies: a user id throws, while an unknown id returns the
				// empty list.
				Group groupToList = um.getAuthorizable(authorizableId, Group.class);
				if (groupToList == null)
					return ret;

				// In Jackrabbit, getMembers also yields members inherited through nested groups,
				// and nested groups are converted like users.
				Iterator<Authorizable> members = groupToList.getMembers();
				while (members.hasNext()) {
					Authorizable authorizable = members.next();
					String userId = authorizable.getID();
					if (!("forest".equals(userId) || "admin".equals(userId) || ANONYMOUS.equals(userId))){
						ret.add(convertAuthorizableUserToECMUser(authorizable));
					}
				}
				return ret;
			case 6:
				// The lookup is untyped, so removeUser and removeGroup can each delete either
				// kind; a missing id gives code 21.
				Authorizable authorizable = um.getAuthorizable(authorizableId);
				if (authorizable == null)
					throw new RepositoryException(21);
				else {
					authorizable.remove();
					adminSession.save();
				}
				break;
			case 7:
				Authorizable repoUser = um.getAuthorizable(newUser.getUserName());
				if (repoUser == null)
					throw new RepositoryException(ExceptionNumberEnum.ERROR_USER_NOT_FOUND,newUser.getUserName());
				// Only fullName changes; the password in newUser is ignored.
				repoUser.setProperty("fullName", new StringValue(newUser.getFullName()));
				adminSession.save();
				break;
			default:
				break;

		}
	} catch (ItemExistsException ex) {
		ECMLogger.mainLogger.error(MSJ_ITEM_EXISTS, ex);
		throw new RepositoryException(5, ex);
	} catch (ReferentialIntegrityException ex) {
		ECMLogger.mainLogger.error(MSJ_REFERENTIAL_INTEGRITY, ex);
		throw new RepositoryException(9, ex);
	} catch (ConstraintViolationException ex) {
		ECMLogger.mainLogger.error(MSJ_CONSTRAINT_VIOLATION, ex);
		throw new RepositoryException(6, ex);
	} catch (InvalidItemStateException ex) {
		ECMLogger.mainLogger.error(MSJ_INVALID_ITEM_STATE, ex);
		throw new RepositoryException(10, ex);
	} catch (VersionException ex) {
		ECMLogger.mainLogger.error(MSJ_VERSION_ERROR, ex);
		throw new RepositoryException(11, ex);
	} catch (LockException ex) {
		ECMLogger.mainLogger.error(MSJ_LOCK_ERROR, ex);
		throw new RepositoryException(12, ex);
	} catch (NoSuchNodeTypeException ex) {
		ECMLogger.mainLogger.error(MSJ_NO_SUCH_NODE_TYPE, ex);
		throw new RepositoryException(13, ex);
	} catch (javax.jcr.RepositoryException ex) {
		// This general JCR catch must stay after its subclasses above, or those catches become
		// unreachable and the code does not compile.
		ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
		throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED, ex);
	} catch (DocumentStoreException ex) {
		ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
		throw new RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE, ex);
	}
		return new ArrayList<ECMUser>();
	}

	public void registerUser(ECMUser newUser) {
		// Only newUser matters for action 1; the empty id, password and list are placeholders.
		executeAction(1, newUser, "", "", new ArrayList<>());
	}
	public void createGroup(String groupId) {
		executeAction(2, new ECMUser(), groupId, "", new ArrayList<>());
	}

	public void changeUserPassword(String userId, String newPassword) {
		executeAction(3, new ECMUser(), userId, newPassword, new ArrayList<>());
	}

	public void updateGroupUsers(String groupId, List<String> users) {	
		// Passing an empty list removes every non-system member.
		executeAction(4, new ECMUser(), groupId, "", users);	
	}

	public void removeUser(String userId) {
		removeAuthorizable(userId);
	}

	public void removeGroup(String groupId) {
		removeAuthorizable(groupId);
	}

	public List<ECMUser> listUsers(String currentUser, Integer offset, Integer maxCount) {
		// currentUser is excluded from the result, so it must be non-null; a null surfaces as a
		// wrapped SecurityException.
		return doListUsers(currentUser, offset, maxCount);
	}

	public List<String> listGroups(Integer offset, Integer maxCount) {
		return doListGroups(offset, maxCount);
	}

	public List<ECMUser> listGroupMembers(String groupId) {
		
			// The blank ECMUser is unused by action 5.
			return executeAction(5, new ECMUser(), groupId, "", new ArrayList<>());
	}

	private void removeAuthorizable(String id) {
		executeAction(6, new ECMUser(), id, "", new ArrayList<>());
	}

	public void updateUser(ECMUser user) {
		executeAction(7, user, "", "", new ArrayList<>());
	}

	private ECMUser convertAuthorizableUserToECMUser(Authorizable currentUser) throws javax.jcr.RepositoryException {
		ECMUser newUser = new ECMUser();
		newUser.setUserName(currentUser.getID());
		// Only the first value of fullName is read; when the property is absent the full name
		// stays unset.
		Value[] fullName = currentUser.getProperty("fullName");
		if (fullName != null)
			newUser.setFullName(fullName[0].getString());
		return newUser;
	}

	private List<ECMUser> doListUsers(String currentUser, Integer offset, Integer maxCount) {
		List<ECMUser> ret = new ArrayList<ECMUser>();
		try {
			UserManager um = adminSession.getUserManager();
			// The limit applies only when offset and maxCount are both non-null, and filtering
			// runs after paging, so offset 0 and max 10 with admin on the page return 9 entries.
			Iterator<Authorizable> users = um.findAuthorizables(new Query() {
				public <T> void build(QueryBuilder<T> builder) {					
					builder.setSelector(User.class);
					if (offset != null && maxCount != null)
						builder.setLimit(offset, maxCount);
				}
			});

			while (users.hasNext()) {
				Authorizable authorizable = users.next();
				String userId = authorizable.getID();
				if (!("forest".equals(userId) || "admin".equals(userId) || ANONYMOUS.equals(userId) || currentUser.equals(userId)))
					ret.add(convertAuthorizableUserToECMUser(authorizable));
			}

			return ret;
		}  catch (DocumentStoreException ex) {
			ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
			throw new RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
		} catch(Exception e) {
			throw new SecurityException(e);
		}
	}

	private List<String> doListGroups(Integer offset, Integer maxCount) {
		List<String> ret = new ArrayList<String>();
		try {
			UserManager um = adminSession.getUserManager();
			Iterator<Authorizable> groups = um.findAuthorizables(new Query() {
				public <T> void build(QueryBuilder<T> builder) {
					builder.setSelector(Group.class);
					if (offset != null && maxCount != null)
						builder.setLimit(offset, maxCount);					
				}
			});

			while (groups.hasNext()) {
				Authorizable authorizable = groups.next();
				// Group ids are returned unfiltered, unlike the user listing.
				ret.add(authorizable.getID());
			}

			return ret;
		} 
		catch (DocumentStoreException ex) {
			ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
			throw new RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
		}
		catch(Exception e) {
			throw new SecurityException(e);
		}
	}
}
