package com.bellavel.ecm.repository;

import com.bellavel.ecm.ContainerManager;
import com.bellavel.ecm.config.ConfigFile;
import com.bellavel.ecm.exception.ExceptionNumberEnum;
import com.bellavel.ecm.exception.RepositoryException;
import com.bellavel.ecm.logger.ECMLogger;
import com.bellavel.ecm.node.MPDataNode;
import com.bellavel.ecm.node.MPNodeType;
import com.bellavel.ecm.node.MPProperty;
import com.bellavel.ecm.security.ldap.LdapOakConstructor;
import com.bellavel.ecm.store.DocumentStoreManager;
import com.bellavel.ecm.utils.ContainerUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.jcr.Credentials;
import javax.jcr.LoginException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.Repository;
import javax.jcr.SimpleCredentials;
import javax.jcr.Value;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.nodetype.NodeTypeTemplate;
import javax.jcr.nodetype.PropertyDefinitionTemplate;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.oak.jcr.repository.RepositoryImpl;
import org.apache.jackrabbit.oak.plugins.document.DocumentNodeStore;
import org.apache.jackrabbit.oak.plugins.document.DocumentStoreException;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Administra los repositorios almacenados en el servidor de ECM
 * configurados a nivel de MongoDB o Postgres
 */
public class RepositoryManager {

    /**
     * Constante para la descripción del repositorio
     */
    private static final String REPOSITORY_TYPE_DESCRIPTION_PROPERTY = "descripcion";

    /**
     * Constante para el tipo de nodo de repositorio
     */
    private static final String REPOSITORY_NODE_TYPE = "mp:repositorio";

    /**
     * Constante del idioma de repositorio
     */
    private static final String REPOSITORY_TYPE_LANGUAGE_PROPERTY = "idioma";

    /**
     * Constante del nombre de repositorio
     */
    private static final String REPOSITORY_TYPE_NAME_PROPERTY = "nombre";

    /**
     * Constante para la ruta del repositorio
     */
    private static final String REPOSITORY_TYPE_PATH_PROPERTY = "ruta";

    /**
     * Ruta del repositorio de administración
     */
    private String adminPath;

    /**
     * Repositorio de MongoDB activo
     */
    private Repository repository;

    /**
     * Sesión actual de MongoDB
     */
    private JackrabbitSession currentSession;

    /**
     * Gestor del repositorio del Container Client
     */
    private ContainerManager manager = new ContainerManager();

    /**
     * Mongo database store
     */
    private DocumentNodeStore docStore;

    private static final String MSJ_STORE_CONNECTION_ERROR = "Error de conexión al almacen de documentos";

    /**
     * Crea el repositorio sobre el store de documentos indicado
     * (Obtiene el repositorio de MongoDB o Postgres)
     *
     * @param dbName Nombre de la base de datos de Documentos
     * @return Repositorio de MongoDB o Postgres activo
     */
    public Repository getMongoRepository(String dbName) {
        // Se obtiene el store de documentos
        docStore = DocumentStoreManager.getNodeStore(dbName);
        // Creo el repositorio
        repository = ContainerUtils.crearRepositorio(docStore);
        // Each call overwrites both docStore and repository, so this manager keeps only the latest
        // pair.
        return repository;
    }

    /**
     * Libera los recursos asociados al gestor de repositorios y
     * cierra la sesión actual
     */
    public void closeResources() {
        // The field is cleared so a repeated call does nothing.
        if (currentSession != null) {
            currentSession.logout();
            currentSession = null;
        }
    }

    /**
     * Establece la ruta del repositorio de administración
     *
     * @param adminRepoPath Ruta del repositorio de administración
     */
    public void setAdminRepoPath(String adminRepoPath) {
        this.adminPath = adminRepoPath;
    }

    /**
     * Se conecta al repositorio maestro con el usuario
     * y password administrativo
     *
     * @param user Usuario que usa el repositorio
     * @param pass Password del usuario
     */
    public void connectToAdminRepository(String user, String pass) {
        try {
            // setAdminRepoPath must be called before connecting.
            if (adminPath == null) {
                throw new RepositoryException(24);
            }
            if (user == null || pass == null) {
                ECMLogger.mainLogger.error("Usuario o password nulos");
                throw new RepositoryException(26);
            }
            // The "admin" account is refused here whatever its password. The comparison is exact
            // and case-sensitive.
            if (user.equals("admin")) {
                ECMLogger.mainLogger.error("El inicio de sesión con el usuario admin no esta permitido");
                throw new RepositoryException(26);
            }
            // Obtener el repositorio necesario
            repository = DocumentStoreManager.getRepository(this.adminPath);
            // Efectuar login sobre repositorio
            Credentials cred = new SimpleCredentials(user, pass.toCharArray());
            // currentSession is assigned only after login succeeds. A failed login raises
            // LoginException, handled below.
            JackrabbitSession session = (JackrabbitSession) repository.login(cred);
            // Guardar si no hay excepción
            this.currentSession = session;
            // Actualizo el container client con credenciales
            manager.initializeMongoRepository(user, pass, this.adminPath);
            // Se determina si el tipo de repositorio ya fue creado o no
            if (!session.getWorkspace().getNodeTypeManager().hasNodeType(REPOSITORY_NODE_TYPE)) {
                // Se crea el tipo de repositorio si no existe
                ECMLogger.mainLogger.info("Creando tipo para repositorio de administración (mp:repositorio) ...");
                // The first connection registers mp:repositorio. Every later connection runs the
                // update, which adds the language property and fills it on entries that lack it.
                this.createRepositoryDataType();
            } else {
                // Se actualiza el tipo de repositorio
                this.updateRepositoryDataType();
            }
        } catch (LoginException ex) {
            ECMLogger.mainLogger.error("No se pudo iniciar sesión en repositorio administrativo con credenciales. " +
                    "Usuario o password incorrecto", ex);
            throw new RepositoryException(18);
        } catch (DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error("Excepción generada por el repositorio", ex);
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
    }

    /**
     * Crea el tipo de nodo para todos los repositorios
     */
    public void createRepositoryDataType() {
        // Se define el tipo
        MPNodeType type = new MPNodeType();
        type.setNodeName(REPOSITORY_NODE_TYPE);
        // Name and language are mandatory; path and description are optional.
        type.setParent("mp:root");
        // Propiedad de nombre
        MPProperty nameProperty = new MPProperty();
        nameProperty.setName(REPOSITORY_TYPE_NAME_PROPERTY);
        nameProperty.setDataType(PropertyType.STRING);
        nameProperty.setMandatory(true);
        // Propiedad de ruta
        MPProperty pathProperty = new MPProperty();
        pathProperty.setName(REPOSITORY_TYPE_PATH_PROPERTY);
        pathProperty.setDataType(PropertyType.STRING);
        // Propiedad de descripción
        MPProperty descriptionProperty = new MPProperty();
        descriptionProperty.setName(REPOSITORY_TYPE_DESCRIPTION_PROPERTY);
        descriptionProperty.setDataType(PropertyType.STRING);
        // Propiedad de idioma
        MPProperty languageProperty = new MPProperty();
        languageProperty.setName(REPOSITORY_TYPE_LANGUAGE_PROPERTY);
        languageProperty.setDataType(PropertyType.STRING);
        languageProperty.setMandatory(true);
        // Agrego todas las propiedades
        type.addProperty(nameProperty);
        type.addProperty(pathProperty);
        type.addProperty(descriptionProperty);
        type.addProperty(languageProperty);
        // Creamos el tipo de una vez
        manager.loadNodeDataType(type);
    }

    /**
     * Actualiza el tipo de nodo de repositorio, agrega la propiedad
     * de idioma y la asigna a los repositorios que no la tienen
     */
    private void updateRepositoryDataType() {
        // Language is registered as optional first so that existing entries without it stay valid
        // while they are filled. On any JCR error, unsaved changes are discarded and the error is
        // only logged, so the caller keeps its connected session.
        try {
            NodeTypeManager nodeTypeManager = currentSession.getWorkspace().getNodeTypeManager();
            NodeType repositoryType = nodeTypeManager.getNodeType(REPOSITORY_NODE_TYPE);
            NodeTypeTemplate repositoryTypeTemplate = nodeTypeManager.createNodeTypeTemplate(repositoryType);
            // Agrego una nueva propiedad
            PropertyDefinitionTemplate languageProperty = nodeTypeManager.createPropertyDefinitionTemplate();
            languageProperty.setName(REPOSITORY_TYPE_LANGUAGE_PROPERTY);
            languageProperty.setRequiredType(PropertyType.STRING);
            languageProperty.setMandatory(false);
            languageProperty.setMultiple(false);
            languageProperty.setDefaultValues(new Value[0]);
            languageProperty.setValueConstraints(new String[0]);
            repositoryTypeTemplate.getPropertyDefinitionTemplates().add(languageProperty);
            // The second argument allows updating an already registered type.
            nodeTypeManager.registerNodeType(repositoryTypeTemplate, true);
            // Coloco idioma español para los repositorios existentes
            Node currentNode = currentSession.getRootNode();
            NodeIterator iterator = currentNode.getNodes();
            // One timestamp is shared by every entry updated in this pass.
            Calendar lastModified = Calendar.getInstance();
            while (iterator.hasNext()) {
                Node node = iterator.nextNode();
                // Only direct children of the root node are examined. Entries that already have a
                // language are left unchanged.
                if (node.getPrimaryNodeType().getName().equals(REPOSITORY_NODE_TYPE) &&
                        !node.hasProperty(REPOSITORY_TYPE_LANGUAGE_PROPERTY)) {
                    node.setProperty(REPOSITORY_TYPE_LANGUAGE_PROPERTY, ERepositoryLanguage.SPANISH.getId());
                    node.setProperty(Property.JCR_LAST_MODIFIED, lastModified);
                    node.setProperty(Property.JCR_LAST_MODIFIED_BY, currentSession.getUserID());
                }
            }
            // Hago obligatoria la propiedad
            repositoryType = nodeTypeManager.getNodeType(REPOSITORY_NODE_TYPE);
            repositoryTypeTemplate = nodeTypeManager.createNodeTypeTemplate(repositoryType);
            for (Object item : repositoryTypeTemplate.getPropertyDefinitionTemplates()) {
                PropertyDefinitionTemplate propertyTemplate = (PropertyDefinitionTemplate) item;
                if (REPOSITORY_TYPE_LANGUAGE_PROPERTY.equals(propertyTemplate.getName())) {
                    propertyTemplate.setMandatory(true);
                    break;
                }
            }
            nodeTypeManager.registerNodeType(repositoryTypeTemplate, true);
            // The property values set above stay transient until this save.
            currentSession.save();
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error("No se pudo actualizar el tipo de nodo para repositorio", ex);
            try {
                // refresh(false) drops unsaved node changes only; type registrations are not
                // rolled back by it.
                currentSession.refresh(false);
            } catch (javax.jcr.RepositoryException e) {
                ECMLogger.mainLogger.error("Error al revertir cambios", e);
            }
        }
    }

    /**
     * Crea un nuevo repositorio con la combinación de cuenta específica
     * (la cuenta con la que se realice la conexión debe permitir el
     * acceso a todos los repositorios configurados al ECM)
     *
     * @param name        Nombre del repositorio a crear en MongoDB o Postgres
     * @param path        Ruta a almacenar en base de datos de MongoDB o Postgres
     * @param description Descripción del repositorio
     * @param language    Idioma del repositorio
     */
    public void createRepository(String name, String path, String description, ERepositoryLanguage language) {
        // Genero el nodo con los datos
        MPDataNode data = MPDataNode.createDataNode(name, manager.retrieveNodeType(REPOSITORY_NODE_TYPE));
        // The catalog entry is persisted before the new store is opened, so a failure in the steps
        // below does not remove it.
        data.getProperties().put(REPOSITORY_TYPE_NAME_PROPERTY, name);
        data.getProperties().put(REPOSITORY_TYPE_PATH_PROPERTY, path);
        data.getProperties().put(REPOSITORY_TYPE_DESCRIPTION_PROPERTY, description);
        // language must not be null.
        data.getProperties().put(REPOSITORY_TYPE_LANGUAGE_PROPERTY, language.getId());
        // Guardo el nodo y sus propiedades
        manager.persistDataNode(data, null);
        // Si el nodo es persistido bien se crea el repositorio con usuario admin
        JackrabbitSession session = null;
        RepositoryImpl repository = null;
        try {
            DocumentNodeStore docStore = DocumentStoreManager.getNodeStore(path);
            // Creo el repositorio
            repository = (RepositoryImpl) ContainerUtils.crearRepositorio(docStore);
            // A null workspace name selects the default workspace; the attribute map is empty.
            session = (JackrabbitSession) repository.login(new SimpleCredentials(ContainerUtils.ADMIN, ConfigFile.getAdminPassword().toCharArray()),
                    null, new HashMap<>());

            ContainerUtils.checkForestUser(session);
        } catch (Exception e) {
            ECMLogger.mainLogger.error("Hubo un error al inicializar el repositorio admin", e);
            // The cause is not attached to the exception, so the details are only in the log.
            throw new IllegalStateException();
        } finally {
            // The admin session is logged out and the repository opened for the check shut down,
            // whether or not the check succeeded.
            if (session != null) {
                session.logout();
            }
            if (repository != null) {
                repository.shutdown();
            }
        }
        // Con credenciales forest creo la estructura necesaria para el funcionamiento del ECM
        ContainerManager repoContainerManager = new ContainerManager();
        try {
            repoContainerManager.initializeRepository(ContainerUtils.FOREST, ConfigFile.getForestPassword(), path);
            repoContainerManager.setupCreatedRepository(name, language);
        } finally {
            // Resources are released even if setup fails.
            repoContainerManager.closeResources();
        }
    }

    /**
     * Carga todos los repositorios existentes en el docstore (MongoDB o Postgres)
     *
     * @return Lista de repositorios registrados en docstore de MongoDB o Postgres
     */
    public List<RepositoryDef> getAllRepositories() {
        try {
            ArrayList<RepositoryDef> repos = new ArrayList<RepositoryDef>();
            // Se consultan todos los nodos de tipo mp:repositorio hijos directos de root node
            Node currentNode = currentSession.getRootNode();
            NodeIterator iterator = currentNode.getNodes();
            while (iterator.hasNext()) {
                Node node = iterator.nextNode();
                MPDataNode mpNode = ContainerUtils.transformNodeToDataNode(currentSession, node);
                if (!mpNode.getNodeType().startsWith(REPOSITORY_NODE_TYPE)) {
                    continue;
                }
                RepositoryDef def = new RepositoryDef();
                // Concatenating with "" turns a missing property into the text "null" rather than
                // null, which also keeps getName non-null for the sort below.
                def.setName("" + mpNode.getProperties().get(REPOSITORY_TYPE_NAME_PROPERTY));
                def.setPath("" + mpNode.getProperties().get(REPOSITORY_TYPE_PATH_PROPERTY));
                def.setDescription("" + mpNode.getProperties().get(REPOSITORY_TYPE_DESCRIPTION_PROPERTY));
                def.setEcmPath(mpNode.getAbsolutePath());
                def.setParentPath(mpNode.getParent());
                // Language and jcr:created are read straight from the JCR node. If an entry lacks
                // either, the resulting JCR exception aborts the whole listing. An id not known to
                // ERepositoryLanguage yields a null language.
                def.setLanguage(ERepositoryLanguage.getLanguage(node.getProperty(REPOSITORY_TYPE_LANGUAGE_PROPERTY)
                        .getString()));
                def.setCreatedDate(node.getProperty("jcr:created").getDate());
                repos.add(def);
            }

            // Sorted by name in case-sensitive String order, so uppercase names sort before
            // lowercase ones.
            Collections.sort(repos, new Comparator<RepositoryDef>() {
                @Override
                public int compare(RepositoryDef o1, RepositoryDef o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });

            return repos;
        } catch (DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error("Excepción generada por el repositorio", ex);
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
    }

    /**
     * Obtiene el nodo de repositorio de acuerdo a su ruta
     *
     * @param repoName Ruta del repositorio
     * @return Objeto repositorio del ECM
     * @throws RepositoryException En caso de existir error en la consulta
     */
    public RepositoryDef getRepository(String repoName) {
        List<RepositoryDef> repos = this.getAllRepositories();
        for (RepositoryDef repo : repos) {
            // Compares against the storage path, not the display name. Returns null when nothing
            // matches.
            if (repo.getPath().equals(repoName))
                return repo;
        }
        return null;
    }

    /**
     * Guarda la descripción de un repositorio indicado
     *
     * @param repo información del repositorio a actualizar
     */
    public void updateRepository(RepositoryDef repo) {
        // Only the description is written; other fields of repo are ignored.
        MPDataNode node = manager.retrieveDataNodeByPath(repo.getEcmPath());
        node.getProperties().put(REPOSITORY_TYPE_DESCRIPTION_PROPERTY, repo.getDescription());
        manager.updateDataNode(node, null);
    }

    /**
     * Borra el registro de un repositorio si este no tiene tipos de nodo definidos
     *
     * @param repo Objeto del repositorio a eliminar
     */
    public void removeRepository(RepositoryDef repo) {
        // Se conecta al repositorio a eliminar
        ContainerManager auxManager = new ContainerManager();
        // The target store is opened to count its primary node types. Only the catalog entry is
        // removed here, not the store itself.
        try {
            auxManager.initializeMongoRepository(ContainerUtils.FOREST, ConfigFile.getForestPassword(),
                    repo.getPath());
            // Se verifica que no existan tipos de nodo antes de eliminar
            if (auxManager.retrieveAllPrimaryNodeTypes().isEmpty()) {
                manager.removeDataNode(repo.getEcmPath());
            } else {
                throw new RepositoryException(ExceptionNumberEnum.ERROR_DELETE_REPOSITORY);
            }
        } finally {
            auxManager.closeResources();
        }
    }

    /**
     * Obtiene todos los repositorios a los que un usuario especifico tiene acceso
     * si ingreso con ldap muestra todos
     *
     * @param user Nombre del usuario a consultar
     * @return Lista de repositorios a los que un usuario específico tiene acceso para realizar lecturas
     * @throws RepositoryException En caso de existir error en la consulta
     */
    public List<RepositoryDef> getUserRepositories(String user) {
        JackrabbitSession session = null;
        RepositoryImpl repositoryImpl = null;
        List<RepositoryDef> repositories = null;
        DocumentNodeStore docNodeStore = null;
        // Si se inicio sesion con LDAP muestro todos los repositorios
        if (LdapOakConstructor.verifyLdapLogin()) {
            return this.getAllRepositories();
        }
        if (user == null || user.trim().isEmpty()) {
            return new ArrayList<RepositoryDef>();
        }
        // The id is trimmed before both the admin check and the authorizable lookup.
        user = user.trim();
        // El usuario admin no puede acceder a ningún repositorio
        if ("admin".equals(user)) {
            return new ArrayList<RepositoryDef>();
        }
        List<RepositoryDef> userRepositories = new ArrayList<>();
        // Si no es admin, entonces se muestran los repositorios a los que pueda acceder
        repositories = getAllRepositories();
        for (RepositoryDef def : repositories) {
            try {
                // Both references are reset each pass so the finally block never closes the
                // previous repository's objects a second time.
                session = null;
                repositoryImpl = null;
                docNodeStore = DocumentStoreManager.getNodeStore(def.getPath());
                repositoryImpl = (RepositoryImpl) ContainerUtils.crearRepositorio(docNodeStore);
                session = (JackrabbitSession) repositoryImpl.login(
                        new SimpleCredentials(
                                ContainerUtils.FOREST,
                                ConfigFile.getForestPassword().toCharArray()
                        ),
                        null,
                        new HashMap<String, Object>());

                UserManager um = session.getUserManager();
                // Access means only that a non-group authorizable with this id exists in that
                // repository; permissions are not checked.
                Authorizable authorizable = um.getAuthorizable(user);
                if (authorizable != null && !authorizable.isGroup()) {
                    userRepositories.add(def);
                }
            } catch (Exception exc) {
                // A failing repository is logged and left out, and the loop continues with the
                // next one.
                ECMLogger.mainLogger.error("Error al consultar el repositorio {}", def.getPath(), exc);
            } finally {
                if (session != null) {
                    session.logout();
                }
                // Each repository instance opened for the check is shut down before moving to the
                // next.
                if (repositoryImpl != null) {
                    repositoryImpl.shutdown();
                }
            }
        }
        return userRepositories;
    }

    /**
     * Método de ejecución principal
     *
     * @param args Argumentos pasados a la aplicación
     */
    public static void main(String[] args) {
        // Se maneja un consola de appender para las salidas
        ConsoleAppender console = new ConsoleAppender();
        String pattern = "%d [%p|%c|%C{1}] %m%n";
        // Layout
        console.setLayout(new PatternLayout(pattern));
        // Umbral de activación
        console.setThreshold(Level.INFO);
        console.activateOptions();
        // Se agrega el appender de consola
        Logger.getRootLogger().addAppender(console);
        ConfigFile.loadProperties();
        RepositoryManager manager = new RepositoryManager();
        try {
            // Se define ruta de acceso al repositorio de admin
            manager.setAdminRepoPath("admin");
            // Connecting creates the repository type, or updates it when it already exists.
            manager.connectToAdminRepository(ContainerUtils.FOREST, ConfigFile.getForestPassword());
        } finally {
            // The session is closed and all document stores are destroyed even if a step above
            // throws.
            manager.closeResources();
            DocumentStoreManager.destroyStores();
        }
    }

}
