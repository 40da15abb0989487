package com.bellavel.ecm.store;

import com.aspose.pdf.License;
import com.bellavel.ecm.ContainerManager;
import com.bellavel.ecm.config.ConfigFile;
import com.bellavel.ecm.exception.RepositoryException;
import com.bellavel.ecm.logger.ECMLogger;
import com.bellavel.ecm.repository.ERepositoryLanguage;
import com.bellavel.ecm.repository.RepositoryDef;
import com.bellavel.ecm.repository.RepositoryManager;
import com.bellavel.ecm.utils.ContainerUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.SimpleCredentials;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Query;
import org.apache.jackrabbit.api.security.user.QueryBuilder;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.oak.jcr.repository.RepositoryImpl;
import org.apache.jackrabbit.oak.plugins.document.DocumentNodeStore;
import org.apache.jackrabbit.oak.plugins.document.mongo.MongoDocumentNodeStoreBuilder;

/**
 * Keeps one DocumentNodeStore and one Repository per database name, created on first request and
 * shared until destroyStores clears them.
 */
public final class DocumentStoreManager {

    private static final HashMap<String, DocumentNodeStore> store;
    private static final HashMap<String, Repository> repos;
    private static final String UNSTRUCTURED_TYPE = "nt:unstructured";

    static {
        // almacen de documentos
        store = new HashMap<>();

        // repositorios
        repos = new HashMap<>();

        // instalar licencia de aspose
        try {
            // A licence failure is only logged, so loading this class never fails because of it.
            License license = new License();
            InputStream inputStream = ContainerUtils.class.getResourceAsStream("/Aspose.Total.Java.lic");
            license.setLicense(inputStream);
        } catch (Exception e) {
            ECMLogger.mainLogger.info("No se pudo aplicar la licencia de Aspose.", e);
        }
    }

    private DocumentStoreManager() {
    }

    /**
     * Inicializar todos los repositorios activos.
     */
    public static void initializeAllRepositories() {
        RepositoryManager manager = null;
        JackrabbitSession session = null;
        RepositoryImpl repository = null;

        // tiempo maximo de extraccion de texto
        int textExtractionTimeout = ConfigFile.getTextExtractionTimeout();
        // Set before any repository is created below, so every repository created here sees this
        // value.
        System.setProperty("oak.extraction.timeoutSeconds", String.valueOf(textExtractionTimeout));
        ECMLogger.mainLogger.info("Propiedad {} inicializada con valor {}", "oak.extraction.timeoutSeconds", textExtractionTimeout);

        try {
            // Se inicia el repositorio admin y el usuario forest si no existe
            ECMLogger.mainLogger.info("Inicializando repositorio admin");
            // The admin repository is opened first so the forest user exists before the manager
            // connects with it below.
            DocumentNodeStore docStore = getNodeStore("admin");
            repository = (RepositoryImpl) ContainerUtils.crearRepositorio(docStore);
            session = (JackrabbitSession) repository.login(new SimpleCredentials(ContainerUtils.ADMIN, ConfigFile.getAdminPassword().toCharArray()), null, new HashMap<>());
            ContainerUtils.checkForestUser(session);
        } catch (Exception e) {
            ECMLogger.mainLogger.error("Hubo un error al inicializar el repositorio admin", e);
            // Any failure aborts startup; the cause is only in the log.
            throw new IllegalStateException();
        } finally {
            // The session and repository are closed, but the node store stays cached for later
            // use.
            if (session != null) {
                session.logout();
            }
            if (repository != null) {
                repository.shutdown();
            }
        }

        try {

            manager = new RepositoryManager();
            manager.setAdminRepoPath("admin");
            manager.connectToAdminRepository(ContainerUtils.FOREST, ConfigFile.getForestPassword());
            // Obtenemos la lista de todos los repositorios
            List<RepositoryDef> allRepos = manager.getAllRepositories();

            // obtenemos la configuracion de tika
            String defaultTikaConfig = ContainerUtils.readTikaConfig();

            long textExtractionMaxLength = ConfigFile.getTextExtractionMaxLength();

            // chequear el indice de cada repositorio
            for (RepositoryDef def : allRepos) {
                try {
                    ECMLogger.mainLogger.info("Inicializando repositorio {}", def.getPath());
                    // inicializar sesion y repositorio
                    session = null;
                    repository = null;
                    DocumentNodeStore docStore = getNodeStore(def.getPath());
                    repository = (RepositoryImpl) ContainerUtils.crearRepositorio(docStore);
                    session = (JackrabbitSession) repository.login(new SimpleCredentials(ContainerUtils.ADMIN, ConfigFile.getAdminPassword().toCharArray()), null, new HashMap<>());
                    ContainerUtils.checkForestUser(session);
                    checkRepositoryIndex(def, session, defaultTikaConfig, textExtractionMaxLength, def.getLanguage());
                    checkLuceneAnalyzerLanguageProperty(def, session);
                    correctUsersPermissions(def, session);
                } catch (Exception exc) {
                    ECMLogger.mainLogger.error("Error inicializando repositorio {}", def.getPath(), exc);
                    // One failing repository stops the loop, and the remaining repositories are
                    // left uninitialized.
                    throw new IllegalStateException();
                } finally {
                    if (session != null) {
                        session.logout();
                    }
                    if (repository != null) {
                        repository.shutdown();
                    }
                }
            }
        } finally {
            if (manager != null) {
                manager.closeResources();
            }
        }
    }

    /**
     * Obtener instancia del NodeStore para mongoDB.
     *
     * @param dbName Nombre de la base de datos.
     * @return el DocumentNodeStore.
     */
    public static synchronized DocumentNodeStore getNodeStore(String dbName) {

        DocumentNodeStore currentStore = store.get(dbName);

        if (currentStore == null) {
            ECMLogger.mainLogger.debug("No existe un DocumentNodeStore para el repositorio " + dbName + ", creando uno ...");

            int instanceId = ConfigFile.getInstanceId();
            String host = ConfigFile.getMongoDBUrl();
            String port = String.valueOf(ConfigFile.getMongoDBPort());
            int delay = ConfigFile.getWriteDelay();

            try {
                String mongoOptions = ConfigFile.getMongoDBOptions();
                if (!mongoOptions.isEmpty()) {
                    mongoOptions = "/?" + mongoOptions;
                }
                // create a MongoDB-based document store
                DocumentNodeStore docStore = new MongoDocumentNodeStoreBuilder()
                        .setMongoDB("mongodb://" + host + ":" + port + mongoOptions, dbName, 16)
                        .setClusterId(instanceId)
                        .setAsyncDelay(delay)
                        .build();
                store.put(dbName, docStore);
                return docStore;

            } catch (Exception exc) {
                ECMLogger.mainLogger.error("Hubo un error inicializando el almacen de documentos", exc);
                throw new RepositoryException(31);
            }

        } else {
            ECMLogger.mainLogger.debug("Se encontro un DocumentNodeStore para el repositorio " + dbName);
            return currentStore;
        }
    }

    /**
     * Obtener instancia del repositorio de mongoDB.
     *
     * @param dbName Nombre de la base de datos.
     * @return el repositorio.
     */
    public static synchronized Repository getRepository(String dbName) {

        Repository currentRepo = repos.get(dbName);

        if (currentRepo == null) {
            try {
                ECMLogger.mainLogger.debug("No existe un repositorio " + dbName + ", creando uno ...");
                DocumentNodeStore docStore = getNodeStore(dbName);
                Repository repository = ContainerUtils.crearRepositorio(docStore);
                // The repository is cached before the verification below, which opens it through
                // this method; if that throws, the entry is dropped and the repository shut down.
                repos.put(dbName, repository);
                // inicializar el repositorio y verificar los tipos internos
                ContainerManager manager = new ContainerManager();
                try {
                    manager.initializeRepository(ContainerUtils.FOREST, ConfigFile.getForestPassword(), dbName);
                    manager.verifyInternalTypes();
                } finally {
                    manager.closeResources();
                }
                return repository;
            } catch (Exception exc) {
                ECMLogger.mainLogger.error("Hubo un error inicializando el repositorio", exc);
                Repository failed = repos.remove(dbName);
                if (failed != null) {
                    ((RepositoryImpl) failed).shutdown();
                }
                throw new RepositoryException(31);
            }

        } else {
            ECMLogger.mainLogger.debug("Se encontro un repositorio con nombre " + dbName);
            return currentRepo;
        }
    }

    /**
     * Destruir todos los recursos. Los repositorios y los almacenes de
     * documentos.
     */
    public static synchronized void destroyStores() {

        ECMLogger.mainLogger.info("Destruyendo los recursos generados ... ");

        for (Repository currentRepo : repos.values()) {
            try {
                ((RepositoryImpl) currentRepo).shutdown();
            } catch (Exception exc) {
                ECMLogger.mainLogger.error("No se pudo destruir el repositorio " + currentRepo.toString(), exc);
            }
        }

        for (DocumentNodeStore currentStore : store.values()) {
            try {
                currentStore.dispose();
            } catch (Exception exc) {
                ECMLogger.mainLogger.error("No se pudo destruir el almacen de documentos " + currentStore.toString(), exc);
            }
        }

        repos.clear();
        store.clear();
    }

    /**
     * Chequear el indice de otro repositorio
     *
     * @param def La definicion del repositorio
     * @param session La sesion JCR del repositorio
     * @param tikaConfig La configuración de tika
     * @param textExtractionMaxLength Máximo tamaño de caracteres de extracción
     * de texto.
     * @param language Lenguage de los analizadores.
     * @throws javax.jcr.RepositoryException En caso de error.
     */
    private static void checkRepositoryIndex(RepositoryDef def, JackrabbitSession session, String tikaConfig, long textExtractionMaxLength, ERepositoryLanguage language)
            throws javax.jcr.RepositoryException {

        // revisar si existe el archivo del índice, usamos la sesion del admin.
        if (session.nodeExists("/oak:index/LuceneFullText")) {

            boolean refresh = false;
            boolean reindex = false;

            Node indexNode = session.getNode("/oak:index/LuceneFullText");

            // revisar el nodo tika
            if (indexNode.hasNode("tika")) {
                // verificar la configuracion del tika
                Node tikaNode = indexNode.getNode("tika");
                boolean tikaChanged = false;

                // comparar la configuración
                try ( // ruta al archivo de configuración
                        InputStream tikaFileStream = JcrUtils.readFile(tikaNode.getNode("config.xml"))) {
                    // comparar el contenido completo
                    String tikaFileContents = IOUtils.toString(tikaFileStream, StandardCharsets.UTF_8);
                    // The comparison is exact, so any whitespace difference counts as a change and
                    // rewrites the file.
                    if (!tikaFileContents.equals(tikaConfig)) {
                        tikaChanged = true;
                        JcrUtils.putFile(tikaNode, "config.xml", "application/xml", new ByteArrayInputStream(tikaConfig.getBytes(StandardCharsets.UTF_8)));
                    }
                } catch (IOException e) {
                    ECMLogger.mainLogger.error(null, e);
                }

                // Revisamos que el tamaño de extracción de texto sea correcto
                if (tikaNode.hasProperty("maxExtractLength")) {
                    long maxExtractLength = tikaNode.getProperty("maxExtractLength").getLong();
                    if (maxExtractLength != textExtractionMaxLength) {
                        tikaNode.setProperty("maxExtractLength", textExtractionMaxLength);
                        tikaChanged = true;
                    }
                }

                refresh = tikaChanged;
            } else {
                ECMLogger.mainLogger.warn("El nodo tika del índice luceneFullText no existe");
            }

            // agregar el nodo analizer
            Node analizersDefaultNode;
            boolean analizerChanged = false;
            if (indexNode.hasNode("analyzers")) {
                // nodo analizer existe, revisemos el nodo default
                Node analizersNode = indexNode.getNode("analyzers");
                if (analizersNode.hasNode("default")) {
                    analizersDefaultNode = analizersNode.getNode("default");
                } else {
                    // Creamos el nodo default si no existe
                    analizersDefaultNode = analizersNode.addNode("default", UNSTRUCTURED_TYPE);
                }
            } else {
                // Crear el nodo analizers
                Node analizersNode = indexNode.addNode("analyzers", UNSTRUCTURED_TYPE);
                // Crear el nodo default
                analizersDefaultNode = analizersNode.addNode("default", UNSTRUCTURED_TYPE);
            }

            String analyzer = ContainerUtils.getAnalizerFromLanguage(language);

            // ahora, verificar la propiedad class
            analizerChanged = !(analizersDefaultNode.hasProperty("class") && analyzer.equals(analizersDefaultNode.getProperty("class").getString()));

            // se hizo un cambio en la configuración del analizer, es necesario actualizar las propiedades del indice
            if (analizerChanged) {
                analizersDefaultNode.setProperty("class", analyzer);
                reindex = true;
            }

            if (refresh) {
                indexNode.setProperty("refresh", true);
            }

            // Existing entries were tokenized with the old analyzer, so a class change needs a
            // full reindex rather than a refresh.
            if (reindex) {
                indexNode.setProperty("reindex", true);
            }

            if (refresh || reindex) {
                ECMLogger.mainLogger.warn("Actualizando índice {} en el repositorio {}.", indexNode.getName(), def.getName());
                // All index changes above are written with this single save.
                session.save();
            } else {
                ECMLogger.mainLogger.warn("No hay cambios en índice {} en el repositorio {}.", indexNode.getName(), def.getName());
            }

        } else {
            // luceneFullText no existe
            ECMLogger.mainLogger.warn("El índice luceneFullText no existe");
        }
    }

    /**
     * Si luceneIndexAnalyzerLanguage no existe se crea una propiedad con el
     * contenido como el valor de un ERepositoryLanguage.
     *
     * @param def La definicion del repositorio
     * @param session La sesión de jcr con el repositorio.
     * @throws javax.jcr.RepositoryException En caso de error.
     */
    private static void checkLuceneAnalyzerLanguageProperty(RepositoryDef def, JackrabbitSession session) throws javax.jcr.RepositoryException {
        Node rootNode = session.getRootNode();
        // The language id is written only when absent; a later change in the definition's language
        // does not update it.
        if (!rootNode.hasProperty("luceneIndexAnalyzerLanguage")) {
            ECMLogger.mainLogger.warn("Creando propiedad {} en nodo raiz del repositorio {}", "luceneIndexAnalyzerLanguage", def.getName());
            rootNode.setProperty("luceneIndexAnalyzerLanguage", def.getLanguage().getId());
            session.save();
        }
    }

    /**
     * Revisar los usuarios que tienen permisos sobre otros usuarios que no
     * deberían tenerlos.
     *
     * @param def Definición del repositorio.
     * @param session Sesión del repositorio.
     */
    private static void correctUsersPermissions(RepositoryDef def, JackrabbitSession session) {
        // Errors are only logged, so a permission problem never stops repository startup.
        try {
            // obtener los usuarios del repositorio
            long start = System.currentTimeMillis();
            UserManager userManager = session.getUserManager();
            Iterator<Authorizable> authorizableIterator = userManager.findAuthorizables(new Query() {
                @Override
                public <T> void build(QueryBuilder<T> builder) {
                    // Only users are selected; groups are not corrected.
                    builder.setSelector(User.class);
                }
            });

            while (authorizableIterator.hasNext()) {
                Authorizable authorizable = authorizableIterator.next();
                com.bellavel.ecm.security.SecurityManager.correctUserPermissions(authorizable.getID(), session);
            }

            ECMLogger.mainLogger.info("Correccion de permisos de usuario en repositorio {} realizada en {} milisegundos", def.getName(), (System.currentTimeMillis() - start));

        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error("Error corrigiendo permisos en repositorio {}", def.getPath(), ex);
        }
    }

}
