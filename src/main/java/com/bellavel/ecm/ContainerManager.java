package com.bellavel.ecm;

import com.bellavel.ecm.config.ConfigFile;
import com.bellavel.ecm.exception.ExceptionNumberEnum;
import com.bellavel.ecm.index.EIndexType;
import com.bellavel.ecm.index.Index;
import com.bellavel.ecm.index.IndexManager;
import com.bellavel.ecm.index.MpIndex;
import com.bellavel.ecm.logger.ECMLogger;
import com.bellavel.ecm.node.ChildNodeProperty;
import com.bellavel.ecm.node.MPDataNode;
import com.bellavel.ecm.node.MPNodeType;
import com.bellavel.ecm.node.MPProperty;
import com.bellavel.ecm.nodetype.xml.XMLNodeTypeCollection;
import com.bellavel.ecm.nodetype.xml.XmlUtils;
import com.bellavel.ecm.query.QueryManager;
import com.bellavel.ecm.repository.ERepositoryLanguage;
import com.bellavel.ecm.security.SessionWrapper;
import com.bellavel.ecm.store.DocumentStoreManager;
import com.bellavel.ecm.utils.ContainerUtils;
import com.bellavel.ecm.utils.EncryptionUtils;
import com.bellavel.ecm.utils.TemporalFileUtils;
import com.bellavel.ecm.utils.Validation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.NodeTypeIterator;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.nodetype.NodeTypeTemplate;
import javax.jcr.nodetype.PropertyDefinition;
import javax.jcr.nodetype.PropertyDefinitionTemplate;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionManager;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.authentication.token.TokenCredentials;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.oak.jcr.repository.RepositoryImpl;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clase principal que permite el manejo de Bellavel ECM. Se inicia una sesion JCR necesaria para disponer las
 * operaciones. Es necesario liberar los recursos al finalizar el uso del objeto.
 *
 */
public class ContainerManager {

    /** La constante LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(ContainerManager.class);

    /** La constante CND_MP_NAMESPACE. */
    private static final String CND_MP_NAMESPACE = "<mp = 'http://www.bellavel.com/jcr'>";

    /** La constante CND_CMIS_NAMESPACE. */
    private static final String CND_CMIS_NAMESPACE = "<cmis = 'http://www.bellavel.com/cmis'>";

    /** La constante CND_MIXIN. */
    private static final String CND_MIXIN = "mixin";

    /** La constante MSJ_ACCESS_DENIED. */
    private static final String MSJ_ACCESS_DENIED = "No hay permisos sobre este nodo";

    /** La constante MSJ_UNSUPPORTED_OPERATION. */
    private static final String MSJ_UNSUPPORTED_OPERATION = "Operacion no soportada por el repositorio";

    /** La constante MSJ_STORE_CONNECTION_ERROR. */
    private static final String MSJ_STORE_CONNECTION_ERROR = "Error de conexion al almacen de documentos";

    /** La constante MSJ_REPOSITORY_EXCEPTION. */
    private static final String MSJ_REPOSITORY_EXCEPTION = "Excepcion generada por el repositorio";

    /** La constante MSJ_BASE_NODE_TYPE. */
    private static final String MSJ_BASE_NODE_TYPE = "No es posible eliminar el tipo de nodo debido a que es tipo base de otro tipo de nodo";

    /** La constante MSJ_NODE_TYPE_NOT_FOUND. */
    private static final String MSJ_NODE_TYPE_NOT_FOUND = "No existe el tipo de nodo solicitado";

    /** La constante MSJ_NODE_NOT_FOUND. */
    private static final String MSJ_NODE_NOT_FOUND = "No fue posible encontrar el nodo";

    /** La constante PATH_SEPARATOR. */
    private static final String PATH_SEPARATOR = "/";

    /** La constante NT_FILE. */
    private static final String NT_FILE = "nt:file";

    /** La constante CMIS_RELATIONSHIP. */
    private static final String CMIS_RELATIONSHIP = "cmis:relationship";

    /** La constante CMIS_PREFIX. */
    private static final String CMIS_PREFIX = "cmis:";
    /**
     * Tipo de base de un nodo Directorio. Todos los nodos directorio deberan ser creados como hijos de un nodo de este
     * tipo.
     */
    private static final String BASE_NODE_TYPE = "nt:folder";
    /** Nombre de la propiedad que almacena el nombre amigable del repositorio en el nodo base. */
    private static final String REPO_DISPLAY_NAME = "displayName";
    /** Nombre de la propiedad que almacena el lenguaje de análisis del indice de texto completo. */
    public static final String REPO_ANALYZER_LANGUAGE = "luceneIndexAnalyzerLanguage";
    /** Mensaje de error para borrado de nodo base. */
    private static final String CANNOT_DELETE_BASE_NODE = "El nodo base no puede ser eliminado";

    // Nodos del árbol de indices de Oak
    /** La constante INDEX_PARENT_NODE. */
    private static final String INDEX_PARENT_NODE = "/oak:index";

    /** La constante INDEX_NAME_PROPERTY. */
    private static final String INDEX_NAME_PROPERTY = "name";

    /** La constante INDEX_TYPE_PROPERTY. */
    private static final String INDEX_TYPE_PROPERTY = "type";

    /** La constante INDEX_INDEX_PROPERTY. */
    private static final String INDEX_INDEX_PROPERTY = "index";

    /** La constante INDEX_EXCLUDE_FROM_AGGREGATION. */
    private static final String INDEX_EXCLUDE_FROM_AGGREGATION = "excludeFromAggregation";

    /** La constante INDEX_NODE_SCOPE_INDEX. */
    private static final String INDEX_NODE_SCOPE_INDEX = "nodeScopeIndex";

    /** La constante INDEX_PROPERTY_NODE_PREFFIX. */
    private static final String INDEX_PROPERTY_NODE_PREFFIX = "prop_";

    /** La constante JCR_LAST_MODIFIED. */
    private static final String JCR_LAST_MODIFIED = "jcr:lastModified";

    /** La constante JCR_CREATED. */
    private static final String JCR_CREATED = "jcr:created";

    /** La constante JCR_CREATED_BY. */
    private static final String JCR_CREATED_BY = "jcr:createdBy";

    /** La constante JCR_LAST_MODIFIED_BY. */
    private static final String JCR_LAST_MODIFIED_BY = "jcr:lastModifiedBy";

    /** La constante JCR_UUID. */
    private static final String JCR_UUID = "jcr:uuid";

    /** La constante JCR_MIXIN_TYPES. */
    private static final String JCR_MIXIN_TYPES = "jcr:mixinTypes";

    /** La constante JCR_PRIMARY_TYPE. */
    private static final String JCR_PRIMARY_TYPE = "jcr:primaryType";

    /** La constante FILE_TYPE_EXCLUDED. */
    // Lista de propiedades que se excluirán del indice y la agregación
    private static final String[] FILE_TYPE_EXCLUDED = new String[] { JCR_UUID, JCR_MIXIN_TYPES, JCR_PRIMARY_TYPE,
            "jcr:predecessors", "jcr:versionHistory", "jcr:isCheckedOut", "jcr:baseVersion", "hash" };

    /** La constante FOLDER_TYPE_EXCLUDED. */
    private static final String[] FOLDER_TYPE_EXCLUDED = new String[] { JCR_UUID, JCR_MIXIN_TYPES, JCR_PRIMARY_TYPE };

    /** La constante JCR_CONTENT_NODE_EXCLUDED. */
    private static final String[] JCR_CONTENT_NODE_EXCLUDED = new String[] { JCR_UUID, JCR_PRIMARY_TYPE,
            "jcr:mimeType", JCR_MIXIN_TYPES, "mpEncryptable_method", "mpAES256GCM_nonce", JCR_LAST_MODIFIED,
            JCR_LAST_MODIFIED_BY };

    /** Sesion JCR para manipulacion del repositorio. */
    private Session session;

    /** The session wrapper. */
    private SessionWrapper sessionWrapper;

    /** The repository. */
    private Repository repository;

    /** La variable db name. */
    private String dbName;

    /**
     * Registra un mixin a partir de un CND simple. Los parametros son, en orden: mensaje de inicio, declaracion del
     * mixin, definicion de la propiedad y mensaje de fin. Si el CND no puede ser aplicado o la sesión no permite hacer
     * visible el modulo de nodos se generara una excepcion.
     *
     */
    private void createSimpleMixin(String... parametros) {
        // Expects four values: opening log message, type declaration, property line, closing log
        // message. Fewer throws ArrayIndexOutOfBoundsException. The text sent is the mp and cmis
        // namespace declarations, a line break, the declaration, "mixin" on its own line, then the
        // property line. For the hash mixin that is "[mix:withHash]", "mixin", "- hash (String)
        // mandatory".
        ECMLogger.mainLogger.info(parametros[0]);

        StringBuilder builder = new StringBuilder();

        builder.append(CND_MP_NAMESPACE);
        builder.append(CND_CMIS_NAMESPACE);

        builder.append(System.lineSeparator());

        builder.append(parametros[1]);
        builder.append(System.lineSeparator());
        builder.append(CND_MIXIN);
        builder.append(System.lineSeparator());
        builder.append(parametros[2]);

        // Cargando nuevo tipo de nodo
        loadCNDinRepository(builder.toString());

        ECMLogger.mainLogger.info(parametros[3]);

    }

    /**
     * Crea un nodo tipo mixin para la indexación full text del texto extraido por OCR. Si el CND no puede ser
     * aplicado o la sesión no permite hacer visible el modulo de nodos se generara una excepcion.
     *
     */
    private void createOCRExtractedTextMixin() {
        // Mixin para la indexación full text del texto extraido por OCR
        createSimpleMixin("[createOCRExtractedTextMixin] Creando mixin para OCR ...", "[mix:ocrAnalyzable]", "- extractedText (String) mandatory", "[createOCRExtractedTextMixin] Mixin creado");
    }

    /**
     * Crea un nodo tipo mixin que almacena el hash del contenido de un archivo. Si el CND no puede ser aplicado o la
     * sesión no permite hacer visible el modulo de nodos se generara una excepcion.
     *
     */
    private void createHashMixin() {

        createSimpleMixin("[createHashMixin] Creando mixin para hashing ...", "[mix:withHash]", "- hash (String) mandatory", "[createHashMixin] Mixin creado");

    }

    /**
     * Crea un nodo tipo mixin para cualquier tipo de nodo archivo que indique si el contenido es o no encriptable o ha
     * sido encriptado. Si el tipo no puede ser registrado se generara una excepcion.
     *
     */
    private void createEncryptableMixin() {
        // Declares mpEncryptable_method as a mandatory, multi-valued String with no defaults.
        // allowUpdate true replaces an existing definition. retrieveFileFromRepository treats
        // content as encrypted when this property has one or more values.
        ECMLogger.mainLogger.info("Creando mixin para contenido de archivo encriptable...");
        try {
            NodeTypeManager nodeTypeManager = session.getWorkspace().getNodeTypeManager();
            NodeTypeTemplate encryptableTemplate = nodeTypeManager.createNodeTypeTemplate();
            encryptableTemplate.setName("mix:mpEncryptable");
            encryptableTemplate.setMixin(true);
            encryptableTemplate.setQueryable(true);
            PropertyDefinitionTemplate methodProperty = nodeTypeManager.createPropertyDefinitionTemplate();
            methodProperty.setName("mpEncryptable_method");
            methodProperty.setRequiredType(javax.jcr.PropertyType.STRING);
            methodProperty.setMandatory(true);
            methodProperty.setMultiple(true);
            methodProperty.setDefaultValues(new Value[] {});
            methodProperty.setValueConstraints(new String[] {});
            encryptableTemplate.getPropertyDefinitionTemplates().add(methodProperty);
            registerNodeType(encryptableTemplate, true);
        } catch (javax.jcr.UnsupportedRepositoryOperationException ex) {
            ECMLogger.mainLogger.error(MSJ_UNSUPPORTED_OPERATION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(16);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
    }

    /**
     * Crea un nodo tipo mixin para cualquier tipo de nodo archivo encriptado con AES-256. Si el tipo no puede ser
     * registrado se generara una excepcion.
     *
     */
    private void createAES256EncryptedFileMixin() {
        // The nonce property is mandatory and single-valued. Every encrypted store sets it, and
        // the decrypt path reads it back.
        ECMLogger.mainLogger.info("Creando mixin para encriptacion AES-256 GCM...");
        try {
            NodeTypeManager nodeTypeManager = session.getWorkspace().getNodeTypeManager();
            NodeTypeTemplate aes256Template = nodeTypeManager.createNodeTypeTemplate();
            aes256Template.setName("mix:mpAES256GCM");
            aes256Template.setMixin(true);
            aes256Template.setQueryable(true);
            PropertyDefinitionTemplate nonceProperty = nodeTypeManager.createPropertyDefinitionTemplate();
            nonceProperty.setName("mpAES256GCM_nonce");
            nonceProperty.setRequiredType(javax.jcr.PropertyType.STRING);
            nonceProperty.setMandatory(true);
            nonceProperty.setMultiple(false);
            nonceProperty.setDefaultValues(new Value[] {});
            nonceProperty.setValueConstraints(new String[] {});
            aes256Template.getPropertyDefinitionTemplates().add(nonceProperty);
            registerNodeType(aes256Template, true);
        } catch (javax.jcr.UnsupportedRepositoryOperationException ex) {
            ECMLogger.mainLogger.error(MSJ_UNSUPPORTED_OPERATION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(16);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
    }

    /**
     * Registra un tipo de nodo usado por MpECM.
     *
     * @param nodeTypeTemplate plantilla a usar para registrar el tipo de nodo
     * @param allowUpdate if true, allows existing node types to be overwritten, otherwise not.
     */
    private void registerNodeType(NodeTypeTemplate nodeTypeTemplate, boolean allowUpdate) {
        // NodeTypeExistsException, reported as code 15, can only arise when allowUpdate is false.
        // Both callers in this class pass true.
        try {
            NodeTypeManager nodeTypeManager = session.getWorkspace().getNodeTypeManager();
            nodeTypeManager.registerNodeType(nodeTypeTemplate, allowUpdate);
        } catch (javax.jcr.nodetype.NodeTypeExistsException ex) {
            ECMLogger.mainLogger.error("Ya existe el tipo de nodo que esta intentando registrar", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(15);
        } catch (javax.jcr.UnsupportedRepositoryOperationException ex) {
            ECMLogger.mainLogger.error(MSJ_UNSUPPORTED_OPERATION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(16);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE, ex);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
    }

    /**
     * Crea un nodo tipo base para un documento en CMIS.
     */
    private void createCMISBaseDocumentType() {

        ECMLogger.mainLogger.info("[createCMISBaseDocumentType] Creando tipo base para cmis:document ...");

        StringBuilder builder = new StringBuilder();

        builder.append(CND_MP_NAMESPACE);
        builder.append(CND_CMIS_NAMESPACE);

        builder.append(System.lineSeparator());
        //Tipo base para cmis:document
        builder.append("[cmis:document] > nt:file");
        builder.append(System.lineSeparator());
        builder.append("- fileName (String) mandatory");
        builder.append(System.lineSeparator());

        // Cargando nuevo tipo de nodo
        loadCNDinRepository(builder.toString());

        ECMLogger.mainLogger.info("[createCMISBaseDocumentType] Tipo base creado");

    }

    /**
     * Crea un nodo tipo base para una carpeta en CMIS.
     */
    private void createCMISBaseFolderType() {

        ECMLogger.mainLogger.info("[createCMISBaseFolderType] Creando mixin para cmis:folder ...");

        StringBuilder builder = new StringBuilder();

        builder.append(CND_MP_NAMESPACE);
        builder.append(CND_CMIS_NAMESPACE);

        builder.append(System.lineSeparator());
        //Tipo base para cmis:folder
        builder.append("[cmis:folder] > nt:folder");
        builder.append(System.lineSeparator());

        // Cargando nuevo tipo de nodo
        loadCNDinRepository(builder.toString());

        ECMLogger.mainLogger.info("[createCMISBaseFolderType] Tipo base creado");

    }

    /**
     * Crea un nodo tipo base para una relacion en CMIS.
     */
    private void createCMISBaseRelationshipType() {

        ECMLogger.mainLogger.info("[createCMISBaseRelationshipType] Creando tipo base para cmis:relationship ...");

        StringBuilder builder = new StringBuilder();

        builder.append(CND_MP_NAMESPACE);
        builder.append(CND_CMIS_NAMESPACE);

        builder.append(System.lineSeparator());
        //Tipo base para cmis:relationship
        builder.append("[cmis:relationship] > nt:base");
        builder.append(System.lineSeparator());
        // Both ids are mandatory, so a relationship node cannot be saved without source and
        // target.
        builder.append("- cmis:sourceId (String) mandatory");
        builder.append(System.lineSeparator());
        builder.append("- cmis:targetId (String) mandatory");
        builder.append(System.lineSeparator());

        // Cargando nuevo tipo de nodo
        loadCNDinRepository(builder.toString());

        ECMLogger.mainLogger.info("[createCMISBaseRelationshipType] Tipo base creado");

    }

    /**
     * Crea un mixin para un documento en CMIS.
     */
    private void createCMISMetadataDocumentType() {

        ECMLogger.mainLogger.info("[createCMISBaseSecondaryType] Creando mixin para cmis:secondary ...");

        StringBuilder builder = new StringBuilder();

        builder.append(CND_MP_NAMESPACE);
        builder.append(CND_CMIS_NAMESPACE);

        builder.append(System.lineSeparator());
        //Tipo base para cmis:secondary
        builder.append("[cmis:secondary]");
        builder.append(CND_MIXIN);
        builder.append(System.lineSeparator());

        // Cargando nuevo tipo de nodo
        loadCNDinRepository(builder.toString());

        ECMLogger.mainLogger.info("[createCMISMetadataDocumentType] Tipo base creado");

    }

    /**
     * Crea un indice de texto completo Lucene con filtro de tika para la extracción de texto.
     */
    private void createLuceneFullTextIndex(ERepositoryLanguage language) {
        // Indice para texto analizado por OCR
        ECMLogger.mainLogger.info("[createOCRExtractedTextIndex] Creando indice para texto analizado ...");
        Node lucene;
        try {
            // getOrCreateByPath returns an existing index node unchanged. The addNode calls below
            // would then fail on children that already exist, which is why setupCreatedRepository
            // calls this only when the path is absent. Any failure is logged at debug and
            // swallowed, so repository setup continues without the index.
            lucene = JcrUtils.getOrCreateByPath("/oak:index/LuceneFullText", "nt:unstructured",
                    "oak:QueryIndexDefinition", session, false);

            // compatVersion 2 with the "async" lane means the index is built in the background
            // after save rather than within it.
            lucene.setProperty("compatVersion", 2L);
            lucene.setProperty("type", "lucene");
            lucene.setProperty("async", "async");
            lucene.setProperty("reindex", "true");

            Value[] values = new Value[1];
            // Excluding version storage keeps frozen copies of every version out of full-text
            // results.
            values[0] = session.getValueFactory().createValue("/jcr:system/jcr:versionStorage");
            lucene.setProperty("excludedPaths", values);

            Node aggregates = lucene.addNode("aggregates", "nt:unstructured");

            // Nodos archivo
            Node aggregateType = aggregates.addNode("nt:file", "nt:unstructured");
            // Aggregating jcr:content into nt:file makes the extracted binary text count as text
            // of the file node itself.
            Node aggregateNode = aggregateType.addNode("include0", "nt:unstructured");
            aggregateNode.setProperty("path", "jcr:content");

            // XXXXX: All default rules (label) are applied to all property (regex) of
            // nt:base
            Node rules = lucene.addNode("indexRules", "nt:unstructured");
            Node rule = rules.addNode("nt:base");
            Node properties = rule.addNode("properties", "nt:unstructured");
            // The ".*" regular expression applies the rule to every property of every node type,
            // each indexed at node scope.
            Node allProps = properties.addNode("allProps", "nt:unstructured");
            allProps.setProperty("name", ".*");
            allProps.setProperty(INDEX_NODE_SCOPE_INDEX, true);
            allProps.setProperty("isRegexp", true);

            // Agregando los documentos xml para configurar tika
            String tikaConf = ContainerUtils.readTikaConfig();

            Node tika = lucene.addNode("tika", "nt:unstructured");
            // The configured maximum caps how much text Tika extracts from each binary.
            tika.setProperty("maxExtractLength", ConfigFile.getTextExtractionMaxLength());

            // getBytes with no charset uses the platform default encoding for the Tika
            // configuration.
            JcrUtils.putFile(tika, "config.xml", "application/xml", new ByteArrayInputStream(tikaConf.getBytes()));

            // Agregando analizador de nucleo
            Node analizers = lucene.addNode("analyzers", "nt:unstructured");
            Node analizersDefault = analizers.addNode("default", "nt:unstructured");
            analizersDefault.setProperty("class", ContainerUtils.getAnalizerFromLanguage(language));

            session.save();

            ECMLogger.mainLogger.info("[createOCRExtractedTextIndex] Espera completa");

        } catch (javax.jcr.RepositoryException ex) {
            // Esta excepcion no se debe lanzar porque el proceso es complementario
            // y un error handling no debe prevenir que la creación tenga éxito
            // al iniciar el repositorio.
            ECMLogger.mainLogger.debug("No fue posible crear el indice para textos extraidos por OCR", ex);
        }
    }

    /**
     * Metodo que verifica la existencia de los tipos especiales definidos para MpECM. La correcta ejecucion de todos
     * los metodos ECM depende de estos tipos de nodos.
     *
     */
    public synchronized void verifyInternalTypes() {
        // Verifying mpECM internal types
        try {
            // The "admin" database returns before any type check, so it never receives the ECM
            // mixins or CMIS types.
            if ("admin".equals(dbName)) {
                ECMLogger.mainLogger.info("No hay verificacion de tipos para el repositorio de administracion ... ");
                return;
            }
            // Each type is created only when missing, so repeated calls change nothing.
            // synchronized serializes calls on this instance only, not across managers sharing a
            // repository.
            if (session.getWorkspace().getNodeTypeManager().hasNodeType("mix:ocrAnalyzable") == false) {
                ECMLogger.mainLogger.info("Creando mixin para OCR");
                createOCRExtractedTextMixin();
            }
            if (session.getWorkspace().getNodeTypeManager().hasNodeType("mix:withHash") == false) {
                ECMLogger.mainLogger.info("Creando mixin para Hashing");
                createHashMixin();
            }
            if (session.getWorkspace().getNodeTypeManager().hasNodeType("mix:mpEncryptable") == false) {
                createEncryptableMixin();
            }
            if (session.getWorkspace().getNodeTypeManager().hasNodeType("mix:mpAES256GCM") == false) {
                createAES256EncryptedFileMixin();
            }

            //Verificar nodetypes base para cmis:document
            if (session.getWorkspace().getNodeTypeManager().hasNodeType("cmis:document") == false) {
                ECMLogger.mainLogger.info("Creando tipo base para cmis:document");
                createCMISBaseDocumentType();
            }

            //Verificar nodetypes base para cmis:folder
            if (session.getWorkspace().getNodeTypeManager().hasNodeType("cmis:folder") == false) {
                ECMLogger.mainLogger.info("Creando tipo base para cmis:folder");
                createCMISBaseFolderType();
            }

            //Verificar nodetypes base para cmis:secondary
            if (session.getWorkspace().getNodeTypeManager().hasNodeType("cmis:secondary") == false) {
                ECMLogger.mainLogger.info("Creando tipo base para cmis:secondary");
                createCMISMetadataDocumentType();
            }

            //Verificar nodetypes base cmis:relationship
            if (session.getWorkspace().getNodeTypeManager().hasNodeType("cmis:relationship") == false) {
                ECMLogger.mainLogger.info("Creando tipo base para cmis:relationship");
                createCMISBaseRelationshipType();
            }

        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);

        }
    }

    /**
     * Conecta al repositorio de MongoDb usando usuario y password para iniciar sesión.
     *
     * @param user el nombre de usuario que accedera al repositorio
     * @param password su respectiva contraseña
     * @param dbName nombre de la base de datos en mongo donde se guardará la informacion del repositorio
     */
    public void initializeMongoRepository(String user, String password, String dbName) {
        try {
            // dbName is stored before the null check. verifyInternalTypes reads it to skip the
            // "admin" database.
            this.dbName = dbName;
            // Null user or password is rejected with code 26 before any repository lookup. Empty
            // strings pass through to the login.
            if (user == null || password == null) {
                ECMLogger.mainLogger.debug("Usuario o password nulos");
                throw new com.bellavel.ecm.exception.RepositoryException(26);
            }
            repository = DocumentStoreManager.getRepository(dbName);
            RepositoryImpl repImpl = (RepositoryImpl) repository;

            Map<String, Object> attributes = new HashMap<>();
            attributes.put("oak.refresh-interval", 0);
            this.sessionWrapper = new SessionWrapper();
            // The wrapper keeps both the user session used below and the admin session that type
            // registration, type removal and index creation require.
            this.sessionWrapper.login(user, password, repImpl);
            session = this.sessionWrapper.getUserSession();
        } catch (javax.jcr.LoginException ex) {
            ECMLogger.mainLogger.debug("No se pudo iniciar sesión usando credenciales. Usuario o password incorrecto", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(18, ex);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED, ex);
        }
    }

    /**
     * Conecta al repositorio de MongoDb usando token para iniciar sesión.
     *
     * @param token con el cual se conectara al repositorio
     * @param dbName nombre de la base de datos en mongo donde se guardará la informacion del repositorio
     */
    public void initializeMongoRepository(String token, String dbName) {
        try {
            this.dbName = dbName;
            repository = DocumentStoreManager.getRepository(dbName);

            // This path sets no session wrapper. Methods that go through the wrapper's admin
            // session need the user-and-password initializer instead.
            session = repository.login(new TokenCredentials(token));
        } catch (javax.jcr.LoginException ex) {
            ECMLogger.mainLogger.debug("No se pudo iniciar sesión usando token.", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(18, ex);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED, ex);
        }
    }

    /**
     * Metodo que cierra todos los recursos JCR usados por esta clase. Es importante llamar a este metodo para evitar
     * fugas de memoria.
     */
    public void closeResources() {
        // When a session wrapper exists, its logout covers the user session. session is cleared so
        // the block below does not log it out a second time. Without a wrapper (token or
        // external-session initialization), the session is logged out directly. This includes a
        // session handed to initializeRepository(JackrabbitSession). A second call finds both
        // fields null and does nothing.
        if (sessionWrapper != null) {
            sessionWrapper.logout();
            sessionWrapper = null;
            session = null;
        }
        if (session != null) {
            session.logout();
            session = null;
        }
    }

    /**
     * Metodo para inicializar loc JCR usando usuario y password para ECM.
     *
     * @param user la cuenta de usuario requerida para acceder al repositorio
     * @param password la contraseña del usuario
     * @param path un identificador del repositorio: archivo, base de datos, etc. Puede ser vacio
     */
    public void initializeRepository(String user, String password, String path) {
        this.initializeMongoRepository(user, password, path);
    }

    /**
     * Inicializa el manejador con una sesion ya existente.
     *
     * @param session una sesion valida del repositorio JCR
     */
    public void initializeRepository(JackrabbitSession session) {
        // No wrapper is created here, so closeResources will log out this externally supplied
        // session. Methods that need the wrapper's admin session cannot be used after this
        // initializer.
        this.session = session;
    }

    /**
     * Valida si la sesion se encuentra disponible.
     */
    private void validateNullSession() {
        // Code 3 means no initializer has run, or closeResources has already cleared the session.
        if (this.session == null) {
            throw new com.bellavel.ecm.exception.RepositoryException(3);
        }
    }

    /**
     * Retorna la sesion JCR actual.
     *
     * @return la sesión en uso
     */
    public JackrabbitSession getCurrentSession() {
        // The cast assumes the session implements JackrabbitSession; otherwise ClassCastException.
        return (JackrabbitSession) this.session;
    }

    /**
     * Este metodo crea un nuevo nodo en ECM que contiene la informacion parametrizada de dataNode y retorna el id del
     * nodo en el repositorio. Si el nodo es tipo "nt:file" este sera creado y cargado con el contenido del archivo
     * temporal, su hash y, si aplica, encriptado; ademas se hace checkin de la version creada.
     *
     * @param dataNode contiene la informacion del nuevo nodo
     * @param temporalFileName nombre temporal del archivo para persistir en el nodo.
     * @return si no hay errores el id del nuevo nodo
     */
    public String persistDataNode(MPDataNode dataNode, String temporalFileName) {
        // Creates the node under dataNode's parent, or under the root when the parent is null or
        // "/", and returns its identifier. The name must pass validateName and the node type must
        // be given. For nt:file the temporal file is hashed, optionally encrypted, stored,
        // deleted, and the first version is checked in.
        try {
            validateNullSession();
            Validation.validateName("name", dataNode.getName());
            String nodeTypeValue = dataNode.getNodeType();

            // Valido si el tipo de nodo esta registrado validando si es un tipo primario
            Validation.validateParameter("nodeType", nodeTypeValue);

            // nt:folder and nt:file skip this pre-check. Any other unregistered type fails here
            // with code 29, before anything is added to the session.
            if (!BASE_NODE_TYPE.equals(nodeTypeValue) && !NT_FILE.equals(nodeTypeValue)) {
                retrieveNodeType(dataNode.getNodeType());
            }

            // A null parent is written back into dataNode as "/", so the caller's object is
            // changed by this call.
            if (dataNode.getParent() == null) {
                dataNode.setParent(PATH_SEPARATOR);
            }

            Node parent;
            if (dataNode.getParent() != null && !PATH_SEPARATOR.equals(dataNode.getParent())) {
                parent = session.getNode(dataNode.getParent());
            } else {
                parent = session.getRootNode();
            }
            // A second child with the same name, where the parent's type forbids same-name
            // siblings, is reported as code 5.
            Node current = parent.addNode(dataNode.getName(), dataNode.getNodeType());
            // Adding mixins all required by apache jackrabbit
            current.addMixin("mix:lockable");
            current.addMixin("mix:lastModified");
            current.addMixin("mix:referenceable");
            current.addMixin("rep:AccessControllable");

            // Properties are checked against this type's definitions. Keys the type does not
            // declare are logged and skipped rather than rejected.
            MPNodeType nodeType = retrieveNodeType(dataNode.getNodeType());
            // Setting up properties
            Map<String, Object> properties = dataNode.getProperties();
            updateNodeProperties(current, nodeType, properties);

            if (current.isNodeType(NT_FILE)) {
                // mix:versionable has to be added before the first save so the version history
                // exists when checkIn runs below.
                current.addMixin("mix:versionable");

                // Deal with the input stream
                File encryptedTemporalFile = null;
                try {
                    // An nt:file node needs a temporal file that exists and is not empty.
                    // Otherwise the IOException is reported as ERROR_OBJECT_IS_NOT_FILE and
                    // nothing is saved.
                    validateNodeTemporalFile(temporalFileName);
                    // Get hash
                    File temporalFile = TemporalFileUtils.getTemporalFile(temporalFileName);
                    String hash = null;
                    try (InputStream is = Files.newInputStream(temporalFile.toPath())) {
                        // SHA-256 in hex, 64 characters, over the plaintext temporal file before
                        // encryption. updateNodeFileContent compares against this value to skip
                        // unchanged uploads.
                        hash = DigestUtils.sha256Hex(is);
                        current.addMixin("mix:withHash");
                        current.setProperty("hash", hash);
                    }
                    File fileToStore;
                    // Encrypt if apply
                    if (ConfigFile.isStoreEncryptedFile()) {
                        // The content node is created ahead of putFile only so the encryption
                        // mixins and nonce can be attached before the data is written.
                        Node contentNode = JcrUtils.getOrAddNode(current, "{http://www.jcp.org/jcr/1.0}content",
                                "{http://www.jcp.org/jcr/nt/1.0}resource");
                        contentNode.addMixin("mix:mpEncryptable");
                        contentNode.setProperty("mpEncryptable_method", new String[] { "AES-256 GCM" });
                        // A new nonce is drawn for every stored file and recorded on the content
                        // node. The decrypt path in retrieveFileFromRepository reads it back from
                        // there.
                        String nonce = EncryptionUtils.getRandomNonce();
                        contentNode.addMixin("mix:mpAES256GCM");
                        contentNode.setProperty("mpAES256GCM_nonce", nonce);

                        encryptedTemporalFile = new File(TemporalFileUtils.getTemporalFilesFolder(),
                                TemporalFileUtils.getRandomFileName(temporalFileName));
                        ContainerUtils.aes256EncryptFile(nonce, temporalFile.getAbsolutePath(),
                                encryptedTemporalFile.getAbsolutePath());
                        fileToStore = encryptedTemporalFile;
                    } else {
                        fileToStore = temporalFile;
                    }
                    // File stored
                    try (InputStream is = Files.newInputStream(fileToStore.toPath())) {
                        // putFile on the same parent and name finds the node added above instead
                        // of adding a second one, because JcrUtils gets or adds both the file node
                        // and its jcr:content. It writes the data, mime type and modification time
                        // there. In the encrypted case the content node created earlier is reused,
                        // so its mixins and nonce survive.
                        JcrUtils.putFile(parent, dataNode.getName(), dataNode.getMimeType(), is);
                    }
                } catch (IOException e) {
                    throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_OBJECT_IS_NOT_FILE, e,
                            "Error al procesar archivo temporal para el nodo " + dataNode.getAbsolutePath());
                } finally {
                    // Both temporal files are deleted whether the store succeeded or failed. The
                    // caller's temporalFileName is no longer valid after this call.
                    TemporalFileUtils.deleteTemporalFile(temporalFileName);
                    if (encryptedTemporalFile != null) {
                        TemporalFileUtils.deleteTemporalFile(encryptedTemporalFile.getName());
                    }
                }
                // Setting up the metadata for the contained resource
                current.getNode("{http://www.jcp.org/jcr/1.0}content").addMixin("mix:lastModified");
            }

            // Save comes before checkIn because JCR refuses to check in a node with pending
            // changes.
            session.save();

            // XXXXX: Always checkin the file
            String workspaceName = session.getWorkspace().getName();
            String absPath = current.getCorrespondingNodePath(workspaceName);
            // Auxiliary methods call their own try/catch regions
            if (current.isNodeType(NT_FILE)) {
                // Only nt:file nodes are versioned. checkIn rejects anything else with
                // ERROR_OBJECT_IS_NOT_FILE, so folders skip it.
                checkIn(absPath);
            }
            return current.getIdentifier();
        } catch (javax.jcr.AccessDeniedException accessExc) {
            ECMLogger.mainLogger.debug(MSJ_ACCESS_DENIED, accessExc);
            throw new com.bellavel.ecm.exception.RepositoryException(4, accessExc);

        } catch (javax.jcr.ItemExistsException itemExc) {
            ECMLogger.mainLogger.debug("Ya existe el item", itemExc);
            throw new com.bellavel.ecm.exception.RepositoryException(5, itemExc);

        } catch (javax.jcr.nodetype.ConstraintViolationException consExc) {
            ECMLogger.mainLogger.debug("Se violó una restriccion del contenedor", consExc);
            throw new com.bellavel.ecm.exception.RepositoryException(6, consExc);

        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED, ex);

        }

    }

    /**
     * Busca un nodo en ECM por su path (ruta de nodos padres). Retorna un objeto de tipo MPDataNode con las propiedades
     * correspondientes. Un objeto MPDataNode contiene los metadatos de un archivo de ECM pero no el archivo. La
     * aplicacion puede usar este data node para cargar el archivo a otro dispositivo si lo requiere.
     *
     * @param path del nodo. Debe ser absoluta i.e. /myfolder/file.jpg
     * @return si no hay errores un objeto CMIS con la informacion del nodo.
     */
    public MPDataNode retrieveDataNodeByPath(String path) {
        try {
            validateNullSession();
            // Waits for the configured sync delay before reading, like the lookup by id.
            waitForSynchronization();

            Node currentNode = session.getNode(path);

            return ContainerUtils.transformNodeToDataNode(session, currentNode);

        } catch (javax.jcr.PathNotFoundException pExc) {
            ECMLogger.mainLogger.debug(MSJ_NODE_NOT_FOUND, pExc);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_NODE_NOT_FOUND, pExc, path);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED, ex);
        }
    }

    /**
     * Suspende el hilo actual los milisegundos configurados como retardo de sincronizacion, si es mayor que cero.
     */
    private void waitForSynchronization() {
        // The configured delay is in milliseconds; zero or negative means no wait. An interruption
        // restores the interrupt flag and returns early instead of failing.
        int delay = ConfigFile.getSyncDelay();
        if (delay > 0) {
            ECMLogger.mainLogger.info("Durmiendo {} milisegundos. Hilo {}", delay, Thread.currentThread().getName());
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
                ECMLogger.mainLogger.debug(ex.getMessage(), ex);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Busca un nodo en ECM por su id de nodo.
     *
     * @param id del nodo. Puede o no existir.
     * @return si no hay errores un objeto CMIS con la informacion del nodo.
     */
    public MPDataNode retrieveDataNodeById(String id) {
        return doRetrieveDataNodeById(id);
    }

    /**
     * Do retrieve data node by id.
     *
     * @param id el valor de id
     * @return el objeto MP datanode
     */
    private MPDataNode doRetrieveDataNodeById(String id) {
        try {
            // The id is validated before the session check. A malformed id
            // (IllegalArgumentException) and a missing node both become ERROR_NODE_NOT_FOUND.
            Validation.validateId("objectId", id);
            validateNullSession();
            waitForSynchronization();
            return ContainerUtils.transformNodeToDataNode(session, session.getNodeByIdentifier(id));
        } catch (javax.jcr.ItemNotFoundException | IllegalArgumentException ex) {
            ECMLogger.mainLogger.debug("El nodo solicitado no existe", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_NODE_NOT_FOUND, id);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);

        }
    }

    /**
     * Metodo que busca los nodos hijos de un nodo existente en ECM. A diferencia de retrieveDataNodeByPath, este
     * retorna una lista de objetos MPDataNode.
     *
     * @param path de nodo padre. Debe ser absoluto i.e./myfolder/subfolder
     * @return una lista de objetos MPDataNode: un node por cada nodo hijo.
     */
    public List<MPDataNode> retrieveChildDataNodesByPath(String path) {
        try {
            validateNullSession();

            List<MPDataNode> nodes = new ArrayList<>();
            Node currentNode = session.getNode(path);
            NodeIterator iterator = currentNode.getNodes();
            while (iterator.hasNext()) {
                // Names containing "jcr:", "nt:", "rep:", "oak:" or "cmis:" anywhere are skipped,
                // as are cmis:relationship nodes. "ant:doc" is hidden because it contains "nt:".
                Node nextNode = iterator.nextNode();
                //La bandera "jcr:" se uso para eliminar los falsos positivos de nodos jcr
                if (StringUtils.indexOfAny(nextNode.getName(), new String[] { "jcr:", "nt:", "rep:", "oak:", CMIS_PREFIX }) == -1
                        && !nextNode.isNodeType(CMIS_RELATIONSHIP)) {
                    MPDataNode dataNode = ContainerUtils.transformNodeToDataNode(session, nextNode);
                    nodes.add(dataNode);
                }
            }

            return nodes;

        } catch (javax.jcr.PathNotFoundException pExc) {
            ECMLogger.mainLogger.debug(MSJ_NODE_NOT_FOUND, pExc);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_NODE_NOT_FOUND, path);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
    }

    /**
     * Metodo que busca los nodos hijos de un nodo existente en ECM. A diferencia de retrieveDataNodeById, este retorna
     * una lista de objetos MPDataNode.
     *
     * @param id del nodo padre en ECM. El nodo con este id debe existir.
     * @return una lista de objetos MPDataNode: un node por cada nodo hijo.
     */
    public List<MPDataNode> retrieveChildDataNodesById(String id) {
        try {
            validateNullSession();
            List<MPDataNode> nodes = new ArrayList<>();

            // An unknown id is reported as code 7, unlike retrieveDataNodeById, which reports
            // ERROR_NODE_NOT_FOUND.
            Node currentNode = session.getNodeByIdentifier(id);
            NodeIterator iterator = currentNode.getNodes();
            while (iterator.hasNext()) {
                // Uses the same name and type filter as retrieveChildDataNodesByPath.
                Node nextNode = iterator.nextNode();
                //La bandera "jcr:" se uso para eliminar los falsos positivos de nodos jcr
                if (StringUtils.indexOfAny(nextNode.getName(), new String[] { "jcr:", "nt:", "rep:", "oak:", CMIS_PREFIX }) == -1
                        && !nextNode.isNodeType(CMIS_RELATIONSHIP)) {
                    MPDataNode dataNode = ContainerUtils.transformNodeToDataNode(session, nextNode);
                    nodes.add(dataNode);
                }
            }

            return nodes;

        } catch (javax.jcr.ItemNotFoundException ex) {
            ECMLogger.mainLogger.debug("El nodo solicitado no existe", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_NODE_NOT_FOUND, id);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
    }

    /**
     * Este metodo añade tipos de nodo mixin a un dato existente en el repositorio y asigna las propiedades de cada
     * mixin que esten contenidas en properties. Las propiedades jcr:lastModified y jcr:lastModifiedBy son siempre
     * actualizadas.
     *
     * @param path ruta del nodo en MPECM
     * @param mixinTypes lista de tipos de nodo a añadir. Estos deben de registrarse primero.
     * @param properties diccionario con las propiedades.
     */
    public void addMixinListToDataNode(String path, List<String> mixinTypes, Map<String, Object> properties) {
        try {
            // Only works on nt:file nodes. The checkOut below rejects anything else with
            // ERROR_OBJECT_IS_NOT_FILE before a change is made.
            validateNullSession();

            // XXXXX: Always checkout the file
            checkOut(path);

            Node current = session.getNode(path);

            // All mixins are added before any property is set, so the property definitions of
            // every listed mixin are in effect when values are written.
            for (String mixinType : mixinTypes) {
                current.addMixin(mixinType);
            }

            // Every mixin filters the same map. A property belonging to one mixin is logged as
            // foreign on each of the other passes.
            for (String mixinType : mixinTypes) {
                MPNodeType nodeType = retrieveNodeType(mixinType);
                updateNodeProperties(current, nodeType, properties);
            }

            Calendar lastModified = Calendar.getInstance();
            current.setProperty("{http://www.jcp.org/jcr/1.0}lastModified", lastModified);

            current.setProperty("{http://www.jcp.org/jcr/1.0}lastModifiedBy", session.getUserID());

            session.save();


            // Check-in follows the save, so every call records a new version.
            checkIn(path);

        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }

    }

    /**
     * Actualiza las propiedades de un nodo que ya existe en el repositorio a partir de la infomracion contenida en
     * dataNode. Si el nodo es un archivo se actualiza su contenido y se crea una nueva version.
     *
     * @param dataNode nuevo dataNode a asignar al nodo
     * @param temporalFileName nombre temporal del archivo a utilizar.
     */
    public void updateDataNode(MPDataNode dataNode, String temporalFileName) {
        // Every call saves, and for nt:file nodes it also checks in a new version, even when
        // updateNodeFileContent finds the content unchanged.
        try {
            validateNullSession();
            Node current = session.getNode(dataNode.getAbsolutePath());
            Calendar lastModified = Calendar.getInstance();

            // Se debe manejar especialmente el nodo de tipo nt:file
            // XXXXX: Always checkout the file
            if (current.isNodeType(NT_FILE)) {
                checkOut(dataNode.getAbsolutePath());
                String fileName = dataNode.getContentFileName();
                updateNodeFileContent(current, fileName, temporalFileName, dataNode.getMimeType(), lastModified);
            }

            // Properties are checked against the type named in dataNode, not read from the stored
            // node.
            MPNodeType nodeType = retrieveNodeType(dataNode.getNodeType());
            // Setting up properties
            Map<String, Object> properties = dataNode.getProperties();
            updateNodeProperties(current, nodeType, properties);

            current.setProperty("{http://www.jcp.org/jcr/1.0}lastModified", lastModified);
            current.setProperty("{http://www.jcp.org/jcr/1.0}lastModifiedBy", session.getUserID());

            session.save();
           
            // Check-in runs only after save, since JCR refuses to check in nodes with pending
            // changes.
            if (current.isNodeType(NT_FILE)) {
                checkIn(dataNode.getAbsolutePath());
            }
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }

    }

    /**
     * Actualiza el contenido, las propiedades y los mixins de un nodo archivo que ya existe en el repositorio a partir
     * de la informacion contenida en dataNode. Solo se agregan los mixins registrados en el repositorio.
     *
     * @param mixins lista de mixin.
     * @param dataNode nuevo dataNode a asignar al nodo
     * @param temporalFileName nombre temporal del archivo a utilizar.
     */
    public void updateDataNodeWithMixins(List<String> mixins, MPDataNode dataNode, String temporalFileName) {
        try {
            validateNullSession();

            Node currentNode = session.getNode(dataNode.getAbsolutePath());
            Calendar lastModified = Calendar.getInstance();

            // Only nt:file nodes are accepted. Anything else fails with ERROR_OBJECT_IS_NOT_FILE
            // before any change is made.
            if (currentNode.isNodeType(NT_FILE)) {
                // XXXXX: Always checkout the file
                checkOut(dataNode.getAbsolutePath());
                String fileName = dataNode.getContentFileName();
                updateNodeFileContent(currentNode, fileName, temporalFileName, dataNode.getMimeType(), lastModified);
            } else {
                throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_OBJECT_IS_NOT_FILE, dataNode.getAbsolutePath());
            }

            currentNode.setProperty("{http://www.jcp.org/jcr/1.0}lastModified", lastModified);
            currentNode.setProperty("{http://www.jcp.org/jcr/1.0}lastModifiedBy", session.getUserID());
            //Extraccion de los node type mixin para ser añadidos y luego setear los valores
            List<MPNodeType> listMix = retrieveAllMixinNodeTypes();
            // Only names returned by retrieveAllMixinNodeTypes are added. Unregistered names,
            // names containing jcr:, oak:, rep:, nt: or cmis:, and the two encryption mixins are
            // silently skipped.
            List<String> addedMixins = new ArrayList<>();
            for (String mixin : mixins) {
                for (MPNodeType mpNodeType : listMix) {
                    if (mpNodeType.getNodeName().equals(mixin)) {
                        currentNode.addMixin(mixin);
                        addedMixins.add(mixin);
                    }
                }
            }
            // Setting up properties
            MPNodeType nodeType = retrieveNodeType(dataNode.getNodeType());
            // The primary type is applied first, then each added mixin, all from the same property
            // map. A key that matches none of them logs one warning per pass.
            updateNodeProperties(currentNode, nodeType, dataNode.getProperties());
            // Setting up values
            for (String mixinType : addedMixins) {
                nodeType = retrieveNodeType(mixinType);
                updateNodeProperties(currentNode, nodeType, dataNode.getProperties());
            }

            session.save();

            checkIn(dataNode.getAbsolutePath());

        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED, ex);
        }

    }

    /**
     * Update node properties. Las propiedades que no pertenecen al tipo de nodo se omiten.
     *
     * @param currentNode el valor de current node
     * @param nodeType el valor de node type
     * @param propertyValues valores de las propiedades
     */
    private void updateNodeProperties(Node currentNode, MPNodeType nodeType, Map<String, Object> propertyValues) {
        for (Map.Entry<String, Object> props : propertyValues.entrySet()) {
            String propertyName = props.getKey();
            MPProperty property = nodeType.getProperties().get(propertyName);
            if (property != null) {
                ContainerUtils.setCorrectValue(currentNode, propertyName, property.getDataType(), props.getValue());
            } else {
                ECMLogger.mainLogger
                        .warn("Propiedad " + propertyName + " no pertenece al tipo de nodo " + nodeType.getNodeName() + ". Omitida");
            }
        }
    }

    /**
     * Actualiza el contenido de un nodo por su Id de nodo.
     *
     * @param id Id del nodo archivo
     * @param temporalFileName nombre temporal del archivo
     * @param mimeType the mime type
     * @param fileName the file name
     */
    public void updateDataNodeContent(String id, String temporalFileName, String mimeType, String fileName) {
        try {
            validateNullSession();
            Validation.validateParameter("mimeType", mimeType);
            Validation.validateParameter("fileName", fileName);
            // Used only for its path. It also validates the id, waits for the sync delay, and maps
            // an unknown id to ERROR_NODE_NOT_FOUND.
            MPDataNode dataNode = retrieveDataNodeById(id);

            Node currentNode = session.getNodeByIdentifier(id);
            Calendar lastModified = Calendar.getInstance();

            // Non-file nodes fail with ERROR_OBJECT_IS_NOT_FILE before anything is written.
            if (currentNode.isNodeType(NT_FILE)) {
                // XXXXX: Always checkout the file
                checkOut(dataNode.getAbsolutePath());
                updateNodeFileContent(currentNode, fileName, temporalFileName, mimeType, lastModified);
                currentNode.setProperty("{http://www.jcp.org/jcr/1.0}lastModified", lastModified);
                currentNode.setProperty("{http://www.jcp.org/jcr/1.0}lastModifiedBy", session.getUserID());
            } else {
                throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_OBJECT_IS_NOT_FILE, dataNode.getAbsolutePath());
            }

            session.save();

            // XXXX : Always IN an file
            checkIn(dataNode.getAbsolutePath());

        } catch (javax.jcr.AccessDeniedException accessExc) {
            ECMLogger.mainLogger.debug(MSJ_ACCESS_DENIED, accessExc);
            throw new com.bellavel.ecm.exception.RepositoryException(4, accessExc);

        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED, ex);
        }

    }

    /**
     * Mueve un nodo de un nodo padre origen a uno destino. Lanza una excepcion si el nodo no es hijo del nodo padre
     * origen.
     *
     * @param objectId identifica al nodo a mover. Debe ser un objecto hijo inmediato del nodo origen
     * @param destFolder nodo padre de destino. Debe existir y ser diferente a srcFolder
     * @param srcFolder nodo padre origen. Debe existir y ser diferente a destFolder
     */
    public void moveDataNode(String objectId, String destFolder, String srcFolder) {
        try {

            validateNullSession();

            Validation.validateId("objectId", objectId);
            Validation.validateId("targetFolder", destFolder);
            Validation.validateId("sourceFolder", srcFolder);

            // The object, source and destination must be three distinct ids; any equal pair is
            // rejected before a lookup.
            if (destFolder.equals(srcFolder) || objectId.equals(destFolder) || objectId.equals(srcFolder)) {
                throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_DESTINATION_FOLDER_EQUALS_SOURCE);
            }

            MPDataNode srcNode = retrieveDataNodeById(objectId);
            MPDataNode destNode = retrieveDataNodeById(destFolder);
            MPDataNode sourceFolder = retrieveDataNodeById(srcFolder);

            // Both parents must pass validateFolder. The moved object may be a file or a folder.
            Validation.validateFolder(destNode);
            Validation.validateFolder(sourceFolder);

            // No se puede mover un directorio a un destino contenido en el objeto a mover
            MPDataNode iter = destNode;
            // Walks from the destination up to the root, one lookup per level, and each lookup
            // waits for the sync delay. If the moved object is any ancestor of the destination,
            // the move is rejected.
            while (iter.getParent() != null) {
                iter = retrieveDataNodeByPath(iter.getParent());
                if (objectId.equals(iter.getIdentifier())) {
                    throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_DESTINATION_FOLDER_INSIDE_OBJECT);
                }
            }

            String srcPath = srcNode.getAbsolutePath();
            // El objeto debe ser hijo inmediato de la carpeta origen
            if (!srcNode.getParent().equals(sourceFolder.getAbsolutePath())) {
                throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_OBJECT_NOT_IN_SOURCE_FOLDER);
            }
            String destPath = destNode.getAbsolutePath();
            // The root is special-cased so the target path becomes "/name" rather than "//name".
            if (PATH_SEPARATOR.equals(destPath)) {
                destPath = "/" + srcNode.getName();
            } else {
                destPath = destPath + PATH_SEPARATOR + srcNode.getName();
            }

            session.move(srcPath, destPath);

            session.save();

        } catch (javax.jcr.AccessDeniedException accessExc) {
            ECMLogger.mainLogger.debug(MSJ_ACCESS_DENIED, accessExc);
            throw new com.bellavel.ecm.exception.RepositoryException(4, accessExc);
        } catch (javax.jcr.PathNotFoundException pExc) {
            ECMLogger.mainLogger.debug(MSJ_NODE_NOT_FOUND, pExc);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_NODE_NOT_FOUND, pExc);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED, ex);
        }

    }

    /**
     * Elimina un directorio y todo su contenido recursivamente. No se puede eliminar la raiz ni el nodo base del
     * repositorio.
     *
     * @param path ruta de la carpeta que sera eliminada.
     */
    public void removeDataNodeWithDescendants(String path) {
        try {
            validateNullSession();
            Validation.validateParameter("folderId", path);
            // "/" is refused before any lookup; the path must name a folder below it.
            if (PATH_SEPARATOR.equals(path)) {
                throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_ROOT_DELETION);
            }
            Node node = session.getNode(path);
            MPDataNode nodeToRemove = ContainerUtils.transformNodeToDataNode(session, node);
            // Only folders pass. Single files are removed with removeDataNode or
            // removeDataNodeById.
            Validation.validateFolder(nodeToRemove);
            // The base-node guard raises a plain RepositoryException, which the catch below
            // reports as code 1.
            if (isRepositoryBaseNode(node)) {
                throw new javax.jcr.RepositoryException(CANNOT_DELETE_BASE_NODE);
            }
            session.removeItem(path);

            session.save();

        } catch (javax.jcr.AccessDeniedException accessExc) {
            ECMLogger.mainLogger.debug(MSJ_ACCESS_DENIED, accessExc);
            throw new com.bellavel.ecm.exception.RepositoryException(4);
        } catch (javax.jcr.PathNotFoundException pExc) {
            ECMLogger.mainLogger.debug(MSJ_NODE_NOT_FOUND, pExc);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_NODE_NOT_FOUND, pExc, path);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED, ex);
        }
    }

    /**
     * Metodo que devuelve informacion basica de los nodos pertenecientes a ciertos criterios de busqueda en ECM.
     *
     * @param queryText the query text
     * @return un arreglo de objetos MPDataNode
     */
    public List<MPDataNode> retrieveDataNodes(String queryText) {

        validateNullSession();

        // A new QueryManager per call over the current session. The text is passed through as
        // given.
        QueryManager qm = new QueryManager(session);

        return qm.retrieveDataNode(queryText);
    }

    /**
     * Metodo que devuelve informacion basica y de control de acceso de los nodos pertenecientes a ciertos criterios de
     * busqueda en ECM.
     *
     * @param queryText the query text
     * @return un arreglo de objetos MPDataNode
     */
    public List<MPDataNode> retrieveDataNodesWithACL(String queryText) {

        validateNullSession();

        QueryManager qm = new QueryManager(session);
        // Same query path as retrieveDataNodes, with access-control data added to each result.
        qm.setIncludeACL(true);
        return qm.retrieveDataNode(queryText);
    }

    /**
     * Metodo que devuelve informacion basica de los nodos pertenecientes a ciertos criterios de busqueda en ECM.
     *
     * @param queryText the query text
     * @param offset desplaza en n numero de nodos desde el primer registro
     * @param limit limita el numero de nodos retornados
     * @return un arreglo de objetos MPDataNode
     */
    public List<MPDataNode> retrieveDataNodes(String queryText, Integer offset, Integer limit) {

        validateNullSession();

        QueryManager qm = new QueryManager(session);

        return qm.retrieveDataNode(queryText, offset, limit);
    }

    /**
     * Metodo que devuelve informacion basica y de control de acceso de los nodos pertenecientes a ciertos criterios de
     * busqueda en ECM.
     *
     * @param queryText the query text
     * @param offset desplaza en n numero de nodos desde el primer registro
     * @param limit limita el numero de nodos retornados
     * @return un arreglo de objetos MPDataNode
     */
    public List<MPDataNode> retrieveDataNodesWithACL(String queryText, Integer offset, Integer limit) {

        validateNullSession();

        QueryManager qm = new QueryManager(session);
        qm.setIncludeACL(true);
        return qm.retrieveDataNode(queryText, offset, limit);
    }

    /**
     * Realiza búsqueda a nivel de texto completo. Retorna un arreglo de objetos MPDataNode con los resultados
     * coincidentes.
     *
     * @param text the text
     * @return un arreglo de objetos MPDataNode
     */
    public List<MPDataNode> retrieveDataNodesByFullTextSearch(String text) {

        validateNullSession();

        QueryManager qm = new QueryManager(session);

        // Full-text search is limited to the names from retrieveAllPrimaryNodeTypes, which leaves
        // out types whose names contain jcr:, mp:, oak:, rep:, mix:, nt: or cmis:.
        return qm.fulltextSearch(text, this.getPrimaryNodeTypeNames());
    }

    /**
     * Realiza búsqueda a nivel de texto completo. Retorna un arreglo de objetos MPDataNode con los resultados
     * coincidentes.
     *
     * @param text the text
     * @param offset desplaza en n numero de nodos desde el primer registro
     * @param limit limita el numero de nodos retornados
     * @return un arreglo de objetos MPDataNode
     */
    public List<MPDataNode> retrieveDataNodesByFullTextSearch(String text, Integer offset, Integer limit) {

        validateNullSession();

        QueryManager qm = new QueryManager(session);

        return qm.fulltextSearch(text, offset, limit, this.getPrimaryNodeTypeNames());
    }

    /**
     * Realiza búsqueda a nivel de texto completo. Retorna un arreglo de objetos MPDataNode con los resultados
     * coincidentes.
     *
     * @param text the text
     * @return un arreglo de objetos MPDataNode
     */
    public List<MPDataNode> retrieveDataNodesByFullTextSearchWithACL(String text) {

        validateNullSession();

        QueryManager qm = new QueryManager(session);

        qm.setIncludeACL(true);

        return qm.fulltextSearch(text, this.getPrimaryNodeTypeNames());
    }

    /**
     * Realiza búsqueda a nivel de texto completo. Retorna un arreglo de objetos MPDataNode con los resultados
     * coincidentes.
     *
     * @param text the text
     * @param offset desplaza en n numero de nodos desde el primer registro
     * @param limit limita el numero de nodos retornados
     * @return un arreglo de objetos MPDataNode
     */
    public List<MPDataNode> retrieveDataNodesByFullTextSearchWithACL(String text, Integer offset, Integer limit) {

        validateNullSession();

        QueryManager qm = new QueryManager(session);

        qm.setIncludeACL(true);

        return qm.fulltextSearch(text, offset, limit, this.getPrimaryNodeTypeNames());
    }

    /**
     * Elimina un nodo por su path. El nodo base del repositorio no puede ser eliminado.
     *
     * @param path absoluto del nodo en formato UNIX
     */
    public void removeDataNode(String path) {
        try {
            validateNullSession();
            Node currentNode = session.getNode(path);
            // Base-node refusal is raised as a plain RepositoryException and reported as code 1,
            // like any other repository failure.
            if (isRepositoryBaseNode(currentNode)) {
                throw new javax.jcr.RepositoryException(CANNOT_DELETE_BASE_NODE);
            }
            currentNode.remove();
            session.save();

        } catch (javax.jcr.PathNotFoundException pExc) {
            ECMLogger.mainLogger.error(MSJ_NODE_NOT_FOUND, pExc);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_NODE_NOT_FOUND, path);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        }
    }

    /**
     * Elimina un nodo por su id de nodo. El nodo base del repositorio no puede ser eliminado.
     *
     * @param id del nodo en ECM
     */
    public void removeDataNodeById(String id) {

        try {

            Validation.validateId("objectId", id);

            validateNullSession();
            Node currentNode = session.getNodeByIdentifier(id);
            if (isRepositoryBaseNode(currentNode)) {
                throw new javax.jcr.RepositoryException(CANNOT_DELETE_BASE_NODE);
            }
            currentNode.remove();
            session.save();

        } catch (javax.jcr.ItemNotFoundException exs) {
            ECMLogger.mainLogger.debug(MSJ_NODE_NOT_FOUND, exs);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_NODE_NOT_FOUND, id);

        } catch (javax.jcr.PathNotFoundException pExc) {
            ECMLogger.mainLogger.debug("No fue posible encontrar el objeto", pExc);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_NODE_NOT_FOUND, id);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        }
    }

    /**
     * Registra un nuevo tipo de nodo en el repositorio. Si el tipo de nodo ya existe o hay algun error lanzara una
     * excepcion.
     *
     * @param type el objeto MP node type
     */
    public void loadNodeDataType(MPNodeType type) {
        // Needs the session wrapper, waits for the configured sync delay, and validates the type
        // name before doing anything else. type.toString() is sent as CND text.
        validateNullSession();
        waitForSynchronization();
        Validation.validateIdTypeNode("id", type.getNodeName());

        if (!sessionWrapper.isNodeTypesModuleVisible()) {
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }

        ECMLogger.mainLogger.debug("[loadNodeDataType] Cargando el tipo de nodo " + type.getNodeName());
        ECMLogger.mainLogger.debug("[loadNodeDataType]" + type.toString());
        // Validate if the type already exists
        MPNodeType existingType = null;
        try {
            existingType = retrieveNodeType(type.getNodeName());
        } catch (com.bellavel.ecm.exception.RepositoryException exc) {
            // Code 29 is what retrieveNodeType throws for an unregistered name, so only that case
            // means the name is free. Any other failure is rethrown unchanged.
            if (exc.getNumber() != 29) {
                throw exc;
            }
        }
        // An existing type is refused with code 33 here. loadCNDinRepository would otherwise
        // silently replace it.
        if (existingType != null) {
            throw new com.bellavel.ecm.exception.RepositoryException(33);
        }
        // Load file
        loadCNDinRepository(type.toString());
    }

    /**
     * Retrieve all node types.
     *
     * @param todosNodos define si recupera todos los tipos de nodo o solamente los tipos primarios.
     * @return la lista de objetos MP node type
     */
    private List<MPNodeType> retrieveNodeTypes(boolean todosNodos) {
        // true lists every type with the narrower filter; false lists primary types with the
        // filter that also hides mp:. Each retrieveNodeType call rescans all registered types, so
        // the cost grows with the square of the type count.
        try {
            validateNullSession();
            List<MPNodeType> types = new ArrayList<>();
            NodeTypeManager manager = session.getWorkspace().getNodeTypeManager();
            NodeTypeIterator allNodeTypes;
            if (todosNodos) {
                allNodeTypes = manager.getAllNodeTypes();
            } else {
                allNodeTypes = manager.getPrimaryNodeTypes();
            }

            while (allNodeTypes.hasNext()) {
                NodeType jcrType = allNodeTypes.nextNodeType();
                //Evaluate if is a prefix used for inner definitions
                boolean hasReservedPrefixes;
                if (todosNodos) {
                    hasReservedPrefixes = verifyReservedPrefixes(jcrType.getName());
                } else {
                    hasReservedPrefixes = verifyReservedPrefixesForRepository(jcrType.getName());
                }
                if (!hasReservedPrefixes) {
                    types.add(retrieveNodeType(jcrType.getName()));
                }
            }
            return types;
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
    }

    /**
     * Retrieve all node types.
     *
     * @return la lista de objetos MP node type
     */
    public List<MPNodeType> retrieveAllNodeTypes() {
        return this.retrieveNodeTypes(true);
    }

    /**
     * Retrieve all folder node types. Tipos de nodo que pueden tener hijos.
     *
     * @return la lista de objetos MP node type
     */
    public List<MPNodeType> retrieveAllFolderNodeTypes() {
        List<MPNodeType> primaryTypes = this.retrieveAllPrimaryNodeTypes();
        List<MPNodeType> folderTypes = new ArrayList<>();
        for (MPNodeType primaryType : primaryTypes) {
            // "Folder" here means any listed primary type not marked as a file, not only nt:folder
            // subtypes.
            if (!primaryType.isFile()) {
                folderTypes.add(primaryType);
            }
        }
        return folderTypes;
    }

    /**
     * Retrieve all file node types. Tipos de nodo archivo.
     *
     * @return la lista de objetos MP node type
     */
    public List<MPNodeType> retrieveAllFileNodeTypes() {
        List<MPNodeType> primaryTypes = this.retrieveAllPrimaryNodeTypes();
        List<MPNodeType> fileTypes = new ArrayList<>();
        for (MPNodeType primaryType : primaryTypes) {
            if (primaryType.isFile()) {
                fileTypes.add(primaryType);
            }
        }
        return fileTypes;
    }

    /**
     * Retrieve all primary node types.
     *
     * @return la lista de objetos MP node type
     */
    public List<MPNodeType> retrieveAllPrimaryNodeTypes() {
        return this.retrieveNodeTypes(false);
    }

    /**
     * Retrieve all mixin node types.
     *
     * @return la lista de objetos MP node type
     */
    public List<MPNodeType> retrieveAllMixinNodeTypes() {
        try {
            validateNullSession();
            List<MPNodeType> types = new ArrayList<>();
            NodeTypeManager manager = session.getWorkspace().getNodeTypeManager();
            NodeTypeIterator allNodeTypes = manager.getMixinNodeTypes();
            while (allNodeTypes.hasNext()) {
                NodeType jcrType = allNodeTypes.nextNodeType();
                //Evaluate if is a prefix used for inner definitions
                boolean hasReservedPrefixes = verifyReservedPrefixesWithoutMixin(jcrType.getName());
                // The two encryption mixins are hidden so updateDataNodeWithMixins cannot attach
                // them from caller input.
                if (!hasReservedPrefixes && !"mix:mpEncryptable".equals(jcrType.getName())
                        && !"mix:mpAES256GCM".equals(jcrType.getName())) {
                    types.add(retrieveNodeType(jcrType.getName()));
                }
            }
            return types;
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        }
    }

    /**
     * Retrieve all node types declared inside this node type.
     *
     * @param parentNodeType el valor de parent node type
     * @return la lista de objetos MP node type
     */
    public List<MPNodeType> retrieveAllChildNodeTypes(String parentNodeType) {
        try {
            validateNullSession();
            // A null name fails with code 29, the same code as an unknown type.
            if (parentNodeType == null) {
                ECMLogger.mainLogger.debug("Se envió un nodo padre nulo");
                throw new com.bellavel.ecm.exception.RepositoryException(29);
            } else {
                List<MPNodeType> types = new ArrayList<>();
                NodeTypeManager manager = session.getWorkspace().getNodeTypeManager();
                // Nodos tipo cmis:relationship serán filtrados por verifyReservedPrefixes
                NodeTypeIterator allNodeTypes = manager.getNodeType(parentNodeType).getDeclaredSubtypes();
                // getDeclaredSubtypes returns direct subtypes only. "Child" here means
                // inheritance, not child-node declarations.
                while (allNodeTypes.hasNext()) {
                    NodeType jcrType = allNodeTypes.nextNodeType();
                    //Evaluate if is a prefix used for inner definitions
                    boolean hasReservedPrefixes = verifyReservedPrefixes(jcrType.getName());
                    if (!hasReservedPrefixes) {
                        types.add(retrieveNodeType(jcrType.getName()));
                    }
                }
                return types;
            }
        } catch (javax.jcr.nodetype.NoSuchNodeTypeException ex) {
            ECMLogger.mainLogger.debug(MSJ_NODE_TYPE_NOT_FOUND, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(29);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
    }

    /**
     * Metodo que verifica si un tipo es un sistema interno de Jackrabbit.
     *
     * @param typeName nombre de tipo
     * @return true si es un tipos de sistema excluido de la videzcion de usuario
     */
    private boolean verifyReservedPrefixes(String typeName) {
        // indexOfAny finds the text anywhere in the name, not only as a prefix. For example,
        // "ant:doc" contains "nt:" and is treated as reserved.
        return StringUtils.indexOfAny(typeName, new String[] { "jcr:", "oak:", "rep:", "mix:", "nt:", CMIS_PREFIX }) != -1;
    }

    /**
     * Metodo que verifica si un tipo puede ser creado en el repositorio.
     *
     * @param typeName nombre de tipo
     * @return true si pertenece a un sistema interno.
     */
    private boolean verifyReservedPrefixesForRepository(String typeName) {
        // Adds "mp:" to the list, so mp: types are hidden from the primary type lists. That
        // includes the file and folder lists and the full-text type filter.
        return StringUtils.indexOfAny(typeName, new String[] { "jcr:", "mp:", "oak:", "rep:", "mix:", "nt:", CMIS_PREFIX }) != -1;
    }

    /**
     * Metodo que verifica si un tipo es un sistema interno de Jackrabbit, sin considerar los mixin.
     *
     * @param typeName nombre de tipo
     * @return true si es un tipos de sistema excluido de la videzcion de usuario
     */
    private boolean verifyReservedPrefixesWithoutMixin(String typeName) {
        // Leaves out "mix:", so ordinary mix: mixins remain visible in retrieveAllMixinNodeTypes.
        return StringUtils.indexOfAny(typeName, new String[] { "jcr:", "oak:", "rep:", "nt:", CMIS_PREFIX }) != -1;
    }

    /**
     * Calculate parent node type.
     *
     * @param nodeType el valor de node type
     * @return los tipos padre separados por coma, o null si no tiene
     */
    private String calculateParentNodeType(String nodeType) {
        // "Parent" here means a type that declares a child node whose first required primary type
        // is nodeType. Required types starting with nt: are ignored, and types with reserved names
        // are not searched. If A and B both qualify, the result is "A,B".
        try {
            List<String> parentNodeType = new ArrayList<>();
            NodeTypeManager manager = session.getWorkspace().getNodeTypeManager();
            NodeTypeIterator allNodeTypes = manager.getAllNodeTypes();
            while (allNodeTypes.hasNext()) {
                NodeType jcrType = allNodeTypes.nextNodeType();
                //Evaluate if is a prefix used for inner definitions
                boolean hasReservedPrefixes = verifyReservedPrefixes(jcrType.getName());
                if (!hasReservedPrefixes) {
                    for (NodeDefinition def : jcrType.getChildNodeDefinitions()) {
                        if (def.getRequiredPrimaryTypeNames().length != 0) {
                            if (!def.getRequiredPrimaryTypeNames()[0].startsWith("nt:")) {
                                String childNodeType = def.getRequiredPrimaryTypeNames()[0];
                                if (childNodeType.equals(nodeType)) {
                                    parentNodeType.add(jcrType.getName());
                                }
                            }
                        }
                    }
                }
            }
            // null rather than an empty string when no type declares nodeType as a child.
            if (parentNodeType.isEmpty()) {
                return null;
            } else {
                // ParentNodetype puede contener una cadena con separador coma ","
                StringBuilder parentNodesStr = new StringBuilder();
                String comma = "";
                for (String parentNodeTypeCurrent : parentNodeType) {
                    parentNodesStr.append(comma);
                    parentNodesStr.append(parentNodeTypeCurrent);
                    comma = ",";
                }
                return parentNodesStr.toString();
            }
        } catch (javax.jcr.nodetype.NoSuchNodeTypeException ex) {
            ECMLogger.mainLogger.debug(MSJ_NODE_TYPE_NOT_FOUND, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(29);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
    }

    /**
     * Obtiene la lista completa de ancestros desde un tipo de nodo.
     *
     * @param node el valor de node
     * @return el objeto list
     */
    private List<String> getAncestorsForNodeType(String node) {
        List<String> parents = new ArrayList<>();

        String currentNode = node;

        String currentParent;

        // Each round feeds the previous result back in. A comma-joined result naming several
        // parents matches no child type, so the walk stops after it.
        while ((currentParent = this.calculateParentNodeType(currentNode)) != null) {

            parents.add(currentParent);

            currentNode = currentParent;
        }
        return parents;
    }

    /**
     * Consulta un tipo de nodo por su nombre en el repositorio. Si no existe lanzara una excepcion.
     *
     * @param name del tipo de nodo registrado en el repositorio
     * @return si no hay errores un objeto MP node type.
     */
    public MPNodeType retrieveNodeType(String name) {
        try {
            validateNullSession();
            // A null name is rejected with code 8, distinct from code 29 for an unregistered name.
            if (name == null) {
                throw new com.bellavel.ecm.exception.RepositoryException(8);
            }
            NodeTypeManager manager = session.getWorkspace().getNodeTypeManager();
            NodeType jcrType = manager.getNodeType(name);
            MPNodeType nodeType = new MPNodeType();
            nodeType.setNodeName(jcrType.getName());
            nodeType.setParent(this.calculateParentNodeType(name));
            nodeType.setMixin(jcrType.isMixin());
            nodeType.setParentDataTypes(Arrays.asList(jcrType.getDeclaredSupertypeNames()));
            // The file flag comes from declared supertypes only. A type declared "> nt:file", such
            // as cmis:document, is a file. nt:file itself is not marked, since its declared
            // supertype does not derive from nt:file.
            for (NodeType currentType : jcrType.getDeclaredSupertypes()) {
                String currentName = currentType.getName();
                if (this.verifyType(currentName, NT_FILE)) {
                    nodeType.setFile(true);
                }
            }
            for (PropertyDefinition prop : jcrType.getPropertyDefinitions()) {
                // jcr:-prefixed property definitions are left out, including those inherited from
                // nt:file.
                if (!prop.getName().startsWith("jcr:")) {
                    MPProperty propMp = new MPProperty();
                    propMp.setName(prop.getName());
                    propMp.setDataType(prop.getRequiredType());

                    if (prop.isMandatory()) {
                        propMp.setMandatory(true);
                    }

                    if (prop.isAutoCreated()) {
                        propMp.setAutocreated(true);
                    }

                    if (prop.isMultiple()) {
                        propMp.setMultiple(true);
                    }

                    // Only the first default value is kept, as a string; further defaults are
                    // dropped.
                    int defaultValSize = prop.getDefaultValues().length;

                    if (defaultValSize >= 1) {

                        propMp.setValue(prop.getDefaultValues()[0].getString());
                    }
                    nodeType.addProperty(propMp);
                }
            }
            for (NodeDefinition def : jcrType.getChildNodeDefinitions()) {
                // Child definitions requiring nt: types are left out. Same-name siblings are
                // marked "multiple".
                if (!def.getRequiredPrimaryTypeNames()[0].startsWith("nt:")) {
                    ChildNodeProperty childMp = new ChildNodeProperty();
                    childMp.setName(def.getName());
                    childMp.setDataType(def.getRequiredPrimaryTypeNames()[0]);
                    if (def.allowsSameNameSiblings()) {
                        childMp.setAttributes("multiple");
                    }
                    nodeType.addChildNodes(childMp);
                }
            }
            return nodeType;
        } catch (javax.jcr.nodetype.NoSuchNodeTypeException ex) {
            ECMLogger.mainLogger.debug(MSJ_NODE_TYPE_NOT_FOUND);
            ECMLogger.mainLogger.debug("Excepción de nodo no existente", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(29);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
    }

    /**
     * Elimina un tipo de nodo por su nombre del repositorio. Si el tipo tiene nodos hijos declarados o hay una
     * restriccion del contenedor lanzara una excepcion.
     *
     * @param name el valor de name
     */
    public void removeNodeType(String name) {
        try {
            validateNullSession();

            waitForSynchronization();
            // Requires the session wrapper, and unregistration uses its admin session.
            if (!sessionWrapper.isNodeTypesModuleVisible()) {
                throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
            }

            JackrabbitSession adminSession = sessionWrapper.getAdminSession();
            NodeTypeManager manager = adminSession.getWorkspace().getNodeTypeManager();
            MPNodeType node = retrieveNodeType(name);
            // A type that declares child nodes is refused with code 52. A
            // ConstraintViolationException from the repository is also reported as 52.
            if (node.getChildNodes().isEmpty()) {
                manager.unregisterNodeType(name);
                session.refresh(true);
            } else {
                throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_DELETE_NODE_TYPE_HAS_CHILDREN,
                        MSJ_BASE_NODE_TYPE);
            }
        } catch (javax.jcr.nodetype.NoSuchNodeTypeException ex) {
            ECMLogger.mainLogger.error("Tipo de nodo no encontrado para borrar", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(29);
        } catch (javax.jcr.nodetype.ConstraintViolationException ex) {
            ECMLogger.mainLogger.error("Violación de restriccion borrando tipo de nodo", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_DELETE_NODE_TYPE_HAS_CHILDREN);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
    }

    /**
     * Actualiza el tipo de nodo con el nuevo tipo de nodo. Si ya existen nodos de este tipo, las propiedades nuevas no
     * pueden ser obligatorias. Tampoco se permiten relaciones de hijos que generen ciclos en la jerarquia de tipos.
     *
     * @param updatedType el valor de updated type
     */
    public void updateNodeType(MPNodeType updatedType) {

        validateNullSession();
        String nodeTypeName = updatedType.getNodeName();
        // The mandatory-property check applies only when nodes of this type already exist, since
        // those nodes would lack a new mandatory property.
        if (!this.retrieveNodesByType(nodeTypeName).isEmpty()) {
            /*
             * Verificar propiedades: las propiedades que solo existen en el tipo actualizado no pueden ser obligatorias
             */
            MPNodeType actualNodeType = this.retrieveNodeType(nodeTypeName);
            // A copy, so removing shared keys does not alter updatedType's own property map.
            Map<String, MPProperty> updatedNodeProperties = new HashMap<>(updatedType.getProperties());
            Map<String, MPProperty> actualNodeProperties = actualNodeType.getProperties();
            // Example: current properties {a, b} and updated {a, c}, with c mandatory. After
            // removing a and b, c remains and the update is rejected with
            // ERROR_NODE_TYPE_HAS_CONTENT.
            if (!actualNodeProperties.isEmpty() || !updatedNodeProperties.isEmpty()) {
                for (Map.Entry<String, MPProperty> property : actualNodeProperties.entrySet()) {
                    updatedNodeProperties.remove(property.getKey());
                }
                // las propiedades q queden en el nodo actualizado no pueden
                // ser mandatorys
                for (Map.Entry<String, MPProperty> property : updatedNodeProperties.entrySet()) {
                    if (property.getValue().isMandatory()) {
                        throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_NODE_TYPE_HAS_CONTENT);
                    }
                }
            }
        }
        // Verificar el grafo para child
        List<MPNodeType> nodeTypes = this.retrieveAllNodeTypes();
        // For each child type C, rejects with code 14 when C already sits above this type.
        // Declaring it as a child would then create a cycle.
        for (Map.Entry<String, ChildNodeProperty> entry : updatedType.getChildNodes().entrySet()) {
            if (alreadyParent(entry.getValue().getDataType(), updatedType.getNodeName(), nodeTypes)) {
                throw new com.bellavel.ecm.exception.RepositoryException(14, entry.getValue().getDataType());
            }
        }
        // The full definition replaces the registered one because loadCNDinRepository re-registers
        // existing types.
        this.loadCNDinRepository(updatedType.toString());
    }

    /**
     * Consultas los nodos por el tipo de nodo.
     *
     * @param nodeType el valor de node type
     * @return el objeto list<mP data node>
     */
    public List<MPDataNode> retrieveNodesByType(String nodeType) {
        // Builds "SELECT obj FROM [T] AS obj" for type name T. Nodes of subtypes of T match as
        // well.
        StringBuilder query = new StringBuilder("SELECT obj FROM [");
        query.append(nodeType).append("] AS obj");
        QueryManager qm = new QueryManager(session);
        return qm.retrieveDataNode(query.toString());
    }

    /**
     * Este método bloquea el nodo con la ruta suministrada como parametro.
     *
     * @param absPath ruta donde se encuentra el nodo
     * @param isDeep true para bloquear tambien los descendientes del nodo
     * @param isSessionScoped true si la sesión que relizo el bloqueo también es la unica que lo puede desbloquear
     */
    public void lockDataNode(String absPath, boolean isDeep, boolean isSessionScoped) {

        try {
            validateNullSession();
            // Long.MAX_VALUE is passed as the timeout hint and null as owner info. The node must
            // be mix:lockable, which persistDataNode adds to every node it creates.
            session.getWorkspace().getLockManager().lock(absPath, isDeep, isSessionScoped, Long.MAX_VALUE, null);

            session.save();

        } catch (javax.jcr.ItemExistsException ex) {
            ECMLogger.mainLogger.debug("Excepcion de item existente bloqueando este nodo", ex);

            throw new com.bellavel.ecm.exception.RepositoryException(5);

        } catch (javax.jcr.ReferentialIntegrityException ex) {
            ECMLogger.mainLogger.debug("Violacion de integridad referencial bloqueando este nodo", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(9);

        } catch (javax.jcr.nodetype.ConstraintViolationException ex) {
            ECMLogger.mainLogger.debug("Violacion de restricciones bloqueando este nodo", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(6);

        } catch (javax.jcr.InvalidItemStateException ex) {
            ECMLogger.mainLogger.debug("Item en estado invalido intentando bloquear este nodo", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(10);

        } catch (javax.jcr.version.VersionException ex) {
            ECMLogger.mainLogger.debug("Error de versionamiento intentando bloquear este nodo", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(11);

        } catch (javax.jcr.lock.LockException ex) {
            ECMLogger.mainLogger.debug("Error no manejado en el bloqueo", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(12);

        } catch (javax.jcr.nodetype.NoSuchNodeTypeException ex) {
            ECMLogger.mainLogger.debug("No existe el tipo de nodo del dato a bloquear", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(13);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
    }

    /**
     * Este método desbloquea un nodo Archivo con la ruta suministrada como parametros.
     *
     * @param absPath ruta absoluta donde se encuentra el archivo
     */
    public void unlockDataNode(String absPath) {
        try {
            validateNullSession();
            session.getWorkspace().getLockManager().unlock(absPath);
            session.save();

        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        }
    }

    /**
     * Agrega al repositorio un string CND.
     *
     * @param cndText el valor de text cnd
     */
    public void loadCNDinRepository(String cndText) {

        try {
            // All registration goes through the admin session held by the session wrapper. The
            // manager must therefore have been set up with the user-and-password initializer; the
            // token and external-session initializers never set the wrapper. If the wrapper
            // reports that the node-types module is not visible, the call fails with code 1 before
            // any CND is parsed.
            validateNullSession();
            if (!sessionWrapper.isNodeTypesModuleVisible()) {
                throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
            }
            JackrabbitSession adminSession = sessionWrapper.getAdminSession();
            // The third argument tells CndImporter to replace a type that is already registered
            // rather than fail. updateNodeType and moveNodeType depend on this to resend a full
            // definition. It is also why loadNodeDataType has to check for an existing type itself
            // before calling here.
            CndImporter.registerNodeTypes(new StringReader(cndText), adminSession, true);
            adminSession.save();
            // The node type manager reads the session's own state, so the user session is
            // refreshed to see the types the admin session has just registered.
            session.refresh(true);

        } catch (org.apache.jackrabbit.commons.cnd.ParseException exc) {
            ECMLogger.mainLogger.error("Error intentando generar el tipo de nodo", exc);
            throw new com.bellavel.ecm.exception.RepositoryException(14);
        } catch (javax.jcr.nodetype.NodeTypeExistsException ex) {
            ECMLogger.mainLogger.error("Ya existe el tipo de nodo que está intentando registrar", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(15);
        } catch (javax.jcr.UnsupportedRepositoryOperationException ex) {
            ECMLogger.mainLogger.error(MSJ_UNSUPPORTED_OPERATION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(16);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE, ex);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        } catch (java.io.IOException ex) {
            ECMLogger.mainLogger.error("Error I/O", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(2);
        }
    }

    /**
     * Get repository indexes.
     *
     * @return the list of indexes
     */
    public List<Index> getIndexes() {
        validateNullSession();
        IndexManager indexManager = new IndexManager((JackrabbitSession) this.session);

        return indexManager.getIndexes();
    }

    /**
     * Obtiene los indices creados por MpECM (prefijo "mp_").
     *
     * @return the list of indexes
     */
    public List<MpIndex> retrieveAllIndexes() {
        validateNullSession();

        List<MpIndex> result = new ArrayList<>();

        try {

            // Only children of /oak:index whose names start with "mp_" are returned, with the
            // prefix removed. Example: /oak:index/mp_invoices yields an index named "invoices".
            // Any RepositoryException while reading is reported as code 67.
            Node indexRootNode = this.sessionWrapper.getAdminSession().getNode(INDEX_PARENT_NODE);
            NodeIterator iterator = indexRootNode.getNodes();

            while (iterator.hasNext()) {

                Node indexNode = iterator.nextNode();

                String indexName = indexNode.getName();
                if (indexName.startsWith("mp_")) {
                    String typeStr = indexNode.getProperty(INDEX_TYPE_PROPERTY).getString();

                    EIndexType type = EIndexType.getIndexType(typeStr);

                    if (type != null) {

                        MpIndex index = new MpIndex();
                        // XXXXX: Remove prefix
                        index.setName(indexName.substring("mp_".length()));
                        index.setType(type);

                        switch (type) {
                            case LUCENE:
                                // The node type of a Lucene index is taken from the first child of
                                // indexRules. createLuceneIndex always writes exactly one rule; an
                                // empty indexRules node would throw NoSuchElementException.
                                Node rulesNode = indexNode.getNode("indexRules");
                                NodeIterator indexIterator = rulesNode.getNodes();
                                index.setNodeType(indexIterator.nextNode().getName());
                                break;
                            case PROPERTY:
                                // createPropertyIndex writes single-element arrays, so the first
                                // value of each property holds the node type and property name.
                                index.setNodeType(
                                        indexNode.getProperty("declaringNodeTypes").getValues()[0].getString());
                                index.setProperty(indexNode.getProperty("propertyNames").getValues()[0].getString());
                                break;
                            default:
                                throw new UnsupportedOperationException("Tipo de \ufffdndice no soportado: " + type);
                        }
                        result.add(index);
                    } else {
                        // Index nodes with an unrecognized type string are logged and left out
                        // instead of failing the whole listing.
                        ECMLogger.mainLogger.error("Tipo de indice no reconocido: {} Nodo: {}", typeStr,
                                indexNode.getPath());
                    }
                }
            }
            return result;
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error("No se pudieron obtener los \ufffdndices", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(67);
        }

    }

    /**
     * Inserta un indice.
     *
     * @param index el valor de index
     */
    public void insertIndex(MpIndex index) {
        // Nombre debe ser unico
        // Verificación de tipo de nodo
        // Verificación de propiedad

        try {

            // Los indices se crean con la sesion de administrador
            JackrabbitSession adminSession = this.sessionWrapper.getAdminSession();
            Node indexParentNode = adminSession.getNode(INDEX_PARENT_NODE);
            // The stored node name carries the "mp_" prefix that retrieveAllIndexes strips. Index
            // "invoices" becomes /oak:index/mp_invoices.
            String nodeName = "mp_" + index.getName();

            // Duplicate names are rejected with code 68 before the node type is even looked up.
            if (indexParentNode.hasNode(nodeName)) {
                ECMLogger.mainLogger.error("Ya existe un indice con ese nombre: {}", nodeName);

                throw new com.bellavel.ecm.exception.RepositoryException(68);
            }

            // An unknown node type fails here with code 29 before any index node is added.
            MPNodeType nodeType = retrieveNodeType(index.getNodeType());

            switch (index.getType()) {
                case LUCENE:
                    createLuceneIndex(adminSession, nodeName, nodeType);
                    break;
                case PROPERTY:

                    // The property must be declared by the type itself as retrieveNodeType reports
                    // it. Those reports omit jcr:-prefixed properties, so a jcr: property cannot
                    // be indexed this way and is rejected with code 70.
                    if (!nodeType.getProperties().containsKey(index.getProperty())) {
                        throw new com.bellavel.ecm.exception.RepositoryException(70,
                                index.getProperty());
                    }

                    createPropertyIndex(adminSession, nodeName, nodeType.getNodeName(), index.getProperty());
                    break;
                default:
                    throw new UnsupportedOperationException("Tipo no soportado: " + index.getType());
            }

            // Nothing is visible to other sessions until this save. Any RepositoryException from
            // the steps above is reported as code 69.
            adminSession.save();
            // 10000 ms, about 10 s, after the index is saved. An interruption raises code 2 even
            // though the index definition is already stored.
            sleepCurrentThread(10000); // Durmiendo para construir el nuevo índice

        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);

            throw new com.bellavel.ecm.exception.RepositoryException(69);
        }

    }

    /**
     * Sleep current thread.
     *
     * @param time de duracion
     */
    private void sleepCurrentThread(int time) {
        // On interruption the thread's interrupt flag is restored before code 2 is thrown, so
        // callers still see the interrupt.
        try {
            Thread.sleep(time);
        } catch (InterruptedException ex) {
            ECMLogger.mainLogger.error("No se pudo dormir el hilo");
            Thread.currentThread().interrupt();
            throw new com.bellavel.ecm.exception.RepositoryException(2, ex);
        }
    }

    /**
     * Crea un indice Lucene.
     *
     * @param session de JCR
     * @param nodeName nombre del nodo
     * @param nodeType el objeto mp node type
     * @throws javax.jcr.RepositoryException excepcion del repositorio en caso de error
     */
    private void createLuceneIndex(JackrabbitSession session, String nodeName, MPNodeType nodeType)
            throws javax.jcr.RepositoryException {

        Node indexParentNode = session.getNode(INDEX_PARENT_NODE);

        // The analyzer language comes from the root property written by setupCreatedRepository.
        // Without it this throws PathNotFoundException and no index node is added.
        ERepositoryLanguage analyzerLanguage = ERepositoryLanguage.getLanguage(getLuceneIndexLanguage());

        Node luceneIndexNode = indexParentNode.addNode(nodeName, "oak:QueryIndexDefinition");

        luceneIndexNode.setProperty("compatVersion", 2L);
        luceneIndexNode.setProperty(INDEX_TYPE_PROPERTY, EIndexType.LUCENE.getId());
        luceneIndexNode.setProperty("async", "async");

        Node rulesNode = luceneIndexNode.addNode("indexRules", "nt:unstructured");
        Node ruleNode = rulesNode.addNode(nodeType.getNodeName(), "nt:unstructured");

        // Se inhereda
        ruleNode.setProperty("inherited", true);

        Node propertiesNode = ruleNode.addNode("properties", "nt:unstructured");
        List<String> propertyNames = new ArrayList<>(nodeType.getProperties().keySet());
        // Property names are sorted so the prop_ child nodes are always created in the same order
        // for the same type.
        Collections.sort(propertyNames);

        // There are three layouts. Mixins index only their own properties, without FILENAME. File
        // types add the jcr created and modified properties, exclusions, a jcr:content aggregate
        // and Tika settings. Other types add the same jcr properties and exclusions but no
        // aggregate.
        if (nodeType.isMixin()) {
            for (String propertyName : propertyNames) {
                // La propiedad FILENAME no se indexa en los mixin
                if ("FILENAME".equalsIgnoreCase(propertyName)) {
                    continue;
                }
                Node propertyNode = propertiesNode.addNode(INDEX_PROPERTY_NODE_PREFFIX + propertyName,
                        "nt:unstructured");
                propertyNode.setProperty("name", propertyName);
                propertyNode.setProperty(INDEX_INDEX_PROPERTY, true);
                propertyNode.setProperty(INDEX_NODE_SCOPE_INDEX, true);
            }
        } else if (nodeType.isFile()) {
            for (String propertyName : propertyNames) {
                Node propertyNode = propertiesNode.addNode(INDEX_PROPERTY_NODE_PREFFIX + propertyName,
                        "nt:unstructured");
                propertyNode.setProperty("name", propertyName);
                propertyNode.setProperty(INDEX_INDEX_PROPERTY, true);
                propertyNode.setProperty(INDEX_NODE_SCOPE_INDEX, true);
            }

            // These four nodes are named after the JCR properties themselves, without the prop_
            // prefix used for the type's own properties.
            Node propertyNode = propertiesNode.addNode(JCR_CREATED, "nt:unstructured");
            propertyNode.setProperty("name", JCR_CREATED);
            propertyNode.setProperty(INDEX_INDEX_PROPERTY, true);
            propertyNode.setProperty(INDEX_NODE_SCOPE_INDEX, true);

            propertyNode = propertiesNode.addNode(JCR_LAST_MODIFIED, "nt:unstructured");
            propertyNode.setProperty("name", JCR_LAST_MODIFIED);
            propertyNode.setProperty(INDEX_INDEX_PROPERTY, true);
            propertyNode.setProperty(INDEX_NODE_SCOPE_INDEX, true);

            propertyNode = propertiesNode.addNode(JCR_CREATED_BY, "nt:unstructured");
            propertyNode.setProperty("name", JCR_CREATED_BY);
            propertyNode.setProperty(INDEX_INDEX_PROPERTY, true);
            propertyNode.setProperty(INDEX_NODE_SCOPE_INDEX, true);

            propertyNode = propertiesNode.addNode(JCR_LAST_MODIFIED_BY, "nt:unstructured");
            propertyNode.setProperty("name", JCR_LAST_MODIFIED_BY);
            propertyNode.setProperty(INDEX_INDEX_PROPERTY, true);
            propertyNode.setProperty(INDEX_NODE_SCOPE_INDEX, true);

            // Propiedades para excluir durante la indexación
            propertyNode = propertiesNode.addNode("indexExcludedProperties", "nt:unstructured");
            // Joins the names into one regular expression, e.g.
            // "jcr:uuid|jcr:mixinTypes|jcr:primaryType|...|hash". With index set to false, the
            // matching properties are kept out of the index.
            propertyNode.setProperty("name", String.join("|", FILE_TYPE_EXCLUDED));
            propertyNode.setProperty("isRegexp", true);
            propertyNode.setProperty(INDEX_INDEX_PROPERTY, false);

            // Propiedades del nodo jcr:content para excluir de la agregación
            int counter = 0;
            // Eight names give nodes jcrContentExclude0 through jcrContentExclude7. Each one stops
            // that jcr:content property from being pulled into the file's text through the
            // aggregate below.
            for (String jcrContentProperty : JCR_CONTENT_NODE_EXCLUDED) {

                propertyNode = propertiesNode.addNode("jcrContentExclude" + counter, "nt:unstructured");
                propertyNode.setProperty("name", "jcr:content/" + jcrContentProperty);
                propertyNode.setProperty(INDEX_EXCLUDE_FROM_AGGREGATION, true);
                counter++;
            }

            // Aggregating jcr:content makes text extracted from the binary count as text of the
            // file node, so a full-text match on the content finds the file.
            Node aggregates = luceneIndexNode.addNode("aggregates", "nt:unstructured");

            Node aggregateType = aggregates.addNode(nodeType.getNodeName(), "nt:unstructured");
            Node aggregateNode = aggregateType.addNode("include0", "nt:unstructured");
            aggregateNode.setProperty("path", "jcr:content");

            String tikaConf = ContainerUtils.readTikaConfig();

            Node tika = luceneIndexNode.addNode("tika", "nt:unstructured");
            tika.setProperty("maxExtractLength", ConfigFile.getTextExtractionMaxLength());

            JcrUtils.putFile(tika, "config.xml", "application/xml", new ByteArrayInputStream(tikaConf.getBytes()));
        } else {

            for (String propertyName : propertyNames) {
                Node propertyNode = propertiesNode.addNode(INDEX_PROPERTY_NODE_PREFFIX + propertyName,
                        "nt:unstructured");
                propertyNode.setProperty("name", propertyName);
                propertyNode.setProperty(INDEX_INDEX_PROPERTY, true);
                propertyNode.setProperty(INDEX_NODE_SCOPE_INDEX, true);
            }

            Node propertyNode = propertiesNode.addNode(JCR_CREATED, "nt:unstructured");
            propertyNode.setProperty("name", JCR_CREATED);
            propertyNode.setProperty(INDEX_INDEX_PROPERTY, true);
            propertyNode.setProperty(INDEX_NODE_SCOPE_INDEX, true);

            propertyNode = propertiesNode.addNode(JCR_LAST_MODIFIED, "nt:unstructured");
            propertyNode.setProperty("name", JCR_LAST_MODIFIED);
            propertyNode.setProperty(INDEX_INDEX_PROPERTY, true);
            propertyNode.setProperty(INDEX_NODE_SCOPE_INDEX, true);

            propertyNode = propertiesNode.addNode(JCR_CREATED_BY, "nt:unstructured");
            propertyNode.setProperty("name", JCR_CREATED_BY);
            propertyNode.setProperty(INDEX_INDEX_PROPERTY, true);
            propertyNode.setProperty(INDEX_NODE_SCOPE_INDEX, true);

            propertyNode = propertiesNode.addNode(JCR_LAST_MODIFIED_BY, "nt:unstructured");
            propertyNode.setProperty("name", JCR_LAST_MODIFIED_BY);
            propertyNode.setProperty(INDEX_INDEX_PROPERTY, true);
            propertyNode.setProperty(INDEX_NODE_SCOPE_INDEX, true);

            // Propiedades para excluir durante la indexación
            propertyNode = propertiesNode.addNode("indexExcludedProperties", "nt:unstructured");
            propertyNode.setProperty("name", String.join("|", FOLDER_TYPE_EXCLUDED));
            propertyNode.setProperty("isRegexp", true);
            propertyNode.setProperty(INDEX_INDEX_PROPERTY, false);

            //XXXX: non-file nodes does not have aggregate
        }

        // Every layout gets the same default analyzer, chosen from the repository language.
        Node analizersNode = luceneIndexNode.addNode("analyzers", "nt:unstructured");
        Node analizersDefault = analizersNode.addNode("default", "nt:unstructured");
        analizersDefault.setProperty("class", ContainerUtils.getAnalizerFromLanguage(analyzerLanguage));
        printNode(luceneIndexNode);
    }

    /**
     * Crea un indice por propiedad.
     *
     * @param session JCR
     * @param nodeName nombre del nodo
     * @param nodeType tipo del nodo
     * @param property nombre de propiedad
     * @throws javax.jcr.RepositoryException excepcion del repositorio en caso de error
     */
    private void createPropertyIndex(JackrabbitSession session, String nodeName, String nodeType, String property)
            throws javax.jcr.RepositoryException {
        Node indexParentNode = session.getNode(INDEX_PARENT_NODE);

        Node propertyIndexNode = indexParentNode.addNode(nodeName, "oak:QueryIndexDefinition");

        propertyIndexNode.setProperty("compatVersion", 2L);
        propertyIndexNode.setProperty(INDEX_TYPE_PROPERTY, EIndexType.PROPERTY.getId());
        // Both values are stored as NAME-typed single-element arrays. retrieveAllIndexes reads
        // back only the first element of each.
        propertyIndexNode.setProperty("declaringNodeTypes", new String[] { nodeType }, javax.jcr.PropertyType.NAME);
        propertyIndexNode.setProperty("propertyNames", new String[] { property }, javax.jcr.PropertyType.NAME);
        printNode(propertyIndexNode);
    }

    /**
     * Imprime un nodo.
     *
     * @param node el nodo
     */
    private void printNode(Node node) {
        // Logs at error level. A failure while reading the node is only logged and never thrown.
        StringBuilder sb = new StringBuilder();
        try {
            extractNodeInfo(sb, node, "");
            ECMLogger.mainLogger.error("Informacion de nodo {}", node.getName());
            ECMLogger.mainLogger.error("\n{}", sb);
        } catch (javax.jcr.RepositoryException e) {
            ECMLogger.mainLogger.error("Error al imprimir definici\ufffdn de \ufffdndice", e);
        }
    }

    /**
     * Extrae el nodo info.
     *
     * @param builder un String Builder
     * @param node el nodo
     * @param tab la sangria actual
     * @throws javax.jcr.RepositoryException excepcion del repositorio en caso de error
     */
    private void extractNodeInfo(StringBuilder builder, Node node, String tab) throws javax.jcr.RepositoryException {

        // Output format: "- /path" on one line, then "name = value" lines one tab deeper, then
        // each child the same way. Example: "- /oak:index/mp_x", then "\ttype = lucene".
        builder.append(tab).append("- " + node.getPath()).append("\n");

        tab = tab + "\t";

        PropertyIterator propIter = node.getProperties();

        // XXXXX: Extraer las propiedades primero
        while (propIter.hasNext()) {
            Property nextProp = propIter.nextProperty();

            String propName = nextProp.getName();

            String propValue;

            // jcr:data is replaced with a placeholder so file content is never written to the log.
            if ("jcr:data".equals(propName)) {
                propValue = "[Contenido de archivo]";
            } else if (nextProp.isMultiple()) {

                List<String> values = new ArrayList<>();

                for (Value val : nextProp.getValues()) {
                    values.add(val.getString());
                }
                // Values of a multi-valued property are joined with commas on one line.
                propValue = String.join(",", values);
            } else {
                propValue = nextProp.getValue().getString();
            }
            builder.append(tab).append(propName + " = " + propValue).append("\n");
        }
        // XXXXX: Extraer los hijos despues
        NodeIterator childIter = node.getNodes();

        while (childIter.hasNext()) {

            Node childNode = childIter.nextNode();

            extractNodeInfo(builder, childNode, tab);
        }

    }

    /**
     * Crea un indice en el repositorio.
     *
     * @param index definicion del indice
     */
    public void createIndex(Index index) {
        validateNullSession();
        IndexManager indexManager = new IndexManager((JackrabbitSession) this.session);

        indexManager.createIndex(index);
    }

    /**
     * Create the default full search index.
     *
     * @param name el valor de name
     */
    public void createDefaultFullSearchIndex(String name) {
        validateNullSession();
        IndexManager indexManager = new IndexManager((JackrabbitSession) this.session);

        indexManager.createDefaultFullSearchIndex(name);
    }

    /**
     * Verifica si un objeto perteneciente a un tipo dado se deriva de otro tipo de nodo.
     *
     * @param type el valor de type
     * @param parentType el valor de parent type
     * @return true, if successful
     */
    public boolean verifyType(String type, String parentType) {

        try {
            validateNullSession();
            NodeTypeManager manager = session.getWorkspace().getNodeTypeManager();

            NodeType jcrType = manager.getNodeType(type);

            // isNodeType is true for the type itself as well as for its subtypes. An unknown type
            // fails with code 29.
            return jcrType.isNodeType(parentType);
        } catch (javax.jcr.nodetype.NoSuchNodeTypeException ex) {
            ECMLogger.mainLogger.debug(MSJ_NODE_TYPE_NOT_FOUND);
            throw new com.bellavel.ecm.exception.RepositoryException(29, ex);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED, ex);
        }
    }

    /**
     * Hace un CheckIn o CheckOut en base al check parametro.
     *
     * @param check che es IN o algo distinto
     * @param nodePath the node path
     */
    private void checkInOrOut(String check, String nodePath) {

        try {
            Validation.validateParameter("nodePath", nodePath);
            validateNullSession();
            // Only nt:file nodes can be checked in or out; others fail with
            // ERROR_OBJECT_IS_NOT_FILE.
            if (!session.getNode(nodePath).isNodeType(NT_FILE)) {
                throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_OBJECT_IS_NOT_FILE, nodePath);
            }
            // Only the exact string "IN" checks in; any other value checks out. JCR makes both
            // calls no-ops when the node is already in that state.
            if ("IN".equals(check)) {
                session.getWorkspace().getVersionManager().checkin(nodePath);
            } else {
                session.getWorkspace().getVersionManager().checkout(nodePath);
            }

        } catch (javax.jcr.UnsupportedRepositoryOperationException ex) {
            ECMLogger.mainLogger.debug(MSJ_UNSUPPORTED_OPERATION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(16);
        } catch (javax.jcr.PathNotFoundException pExc) {
            ECMLogger.mainLogger.debug("No fue posible encontrar el nodo solicitado", pExc);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_NODE_NOT_FOUND, nodePath);

        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
    }

    /**
     * Cambia el estado de un nodo repositorio para modificacion. Si el node no existe lanza una excepcion.
     *
     *
     * @param nodePath ruta del nodo que sera chequeado
     */
    public void checkOut(String nodePath) {
        checkInOrOut("OUT", nodePath);
    }

    /**
     * Cambia el estado de un nodo repositorio para locked y crea una version de nodo. Si el node no existe lanza una
     * excepcion.
     *
     * @param nodePath ruta del nodo que sera chequeado
     */
    public void checkIn(String nodePath) {
        checkInOrOut("IN", nodePath);
    }

    /**
     * Devuelve todas las versiones del Dato por el id.
     *
     * @param id identificador del nodo que contiene el archivo
     * @return una lista de MPDataNode
     */
    public List<MPDataNode> retrieveAllVersionsForDataNode(String id) {
        try {
            validateNullSession();

            List<MPDataNode> allVersions = new ArrayList<>();

            // Waits for the sync delay and maps an unknown id to ERROR_NODE_NOT_FOUND.
            MPDataNode dataNode = this.doRetrieveDataNodeById(id);

            VersionManager versionManager = session.getWorkspace().getVersionManager();

            VersionHistory versionHistory = versionManager.getVersionHistory(dataNode.getAbsolutePath());

            // Solo se incluyen las versiones con fecha de modificacion distinta a la anterior,
            // para no repetir versiones con los mismos datos
            NodeIterator iter = versionHistory.getAllLinearFrozenNodes();
            // getAllLinearFrozenNodes runs from the root version to the base version. Each
            // candidate is compared only with the last version kept, so only consecutive repeats
            // of a lastModified value are dropped.
            Calendar lastModified = null;
            Calendar nodeLastModified = null;
            while (iter.hasNext()) {

                Node nextNode = iter.nextNode();
                // Frozen nodes lacking fileName or lastModified, such as the root version's, are
                // skipped.
                if ((nextNode.hasProperty("fileName"))
                        && (nextNode.hasProperty("{http://www.jcp.org/jcr/1.0}lastModified")) ) {

                    nodeLastModified = nextNode.getProperty("{http://www.jcp.org/jcr/1.0}lastModified").getDate();
                    // The first comparison is against null and always differs, so the first
                    // qualifying version is always kept.
                    if (!nodeLastModified.equals(lastModified)) {

                        MPDataNode mpNode = ContainerUtils.transformNodeToDataNode(session, nextNode);

                        // A frozen node's own name is jcr:frozenNode, so the live node's name is
                        // copied onto each result.
                        mpNode.setName(dataNode.getName());

                        allVersions.add(mpNode);

                        lastModified = nodeLastModified;
                    }
                }
            }

            return allVersions;

        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
    }

    /**
     * Actualiza el contenido de un nodo tipo nt:file.
     *
     * @param currentNode el nodo
     * @param newFileName nuevo nombre de archivo
     * @param temporalFileName nombre temporal de archivo
     * @param newMimeType nuevo tipo de mime de archivo
     * @param lastModified fecha de ultima modificacion
     * @throws javax.jcr.RepositoryException excepcion del repositorio en caso de error
     */
    private void updateNodeFileContent(Node currentNode, String newFileName, String temporalFileName,
            String newMimeType, Calendar lastModified) throws javax.jcr.RepositoryException {

        String hash = null;

        // A null argument or a node that is not nt:file makes this a silent no-op. In that case
        // the temporal file is not deleted, because the finally block below is never reached.
        if (currentNode == null || !currentNode.isNodeType(NT_FILE) || newFileName == null ||
                temporalFileName == null || newMimeType == null || lastModified == null) {
            return;
        }
        File encryptedTemporalFile = null;
        try {
            validateNodeTemporalFile(temporalFileName);
            File temporalFile = TemporalFileUtils.getTemporalFile(temporalFileName);
            try (InputStream is = Files.newInputStream(temporalFile.toPath())) {
                hash = DigestUtils.sha256Hex(is);
            }
            // The node must already carry fileName and hash properties; a missing one raises
            // PathNotFoundException. When both the name and the SHA-256 of the new plaintext
            // match, nothing is written. The temporal file is still deleted in the finally block,
            // and the caller's checkIn still records a version.
            if (newFileName.equals(currentNode.getProperty("fileName").getString())
                    && hash.equals(currentNode.getProperty("hash").getString())) {
                // Mismo nombre y mismo contenido: no hay nada que actualizar
                return;
            }

            // The content node is expected to exist already. Files created by persistDataNode
            // always get one through putFile.
            Node contentNode = currentNode.getNode("{http://www.jcp.org/jcr/1.0}content");
            contentNode.setProperty("{http://www.jcp.org/jcr/1.0}mimeType", newMimeType);
            contentNode.setProperty("{http://www.jcp.org/jcr/1.0}lastModified", lastModified);
            contentNode.setProperty("{http://www.jcp.org/jcr/1.0}lastModifiedBy", session.getUserID());

            // The hash is taken over the plaintext before any encryption, matching how
            // persistDataNode stores it. Only that way can the next update compare an incoming
            // plain file against it.
            currentNode.setProperty("hash", hash);
            currentNode.setProperty("fileName", newFileName);
            File fileToStore;
            // Encryption is decided again on every update from the current configuration. A file
            // stored encrypted and updated while encryption is off is stored in plain form.
            if (ConfigFile.isStoreEncryptedFile()) {
                contentNode.addMixin("mix:mpEncryptable");
                contentNode.setProperty("mpEncryptable_method", new String[] { "AES-256 GCM" });
                String nonce = EncryptionUtils.getRandomNonce();
                contentNode.addMixin("mix:mpAES256GCM");
                contentNode.setProperty("mpAES256GCM_nonce", nonce);
                encryptedTemporalFile = new File(TemporalFileUtils.getTemporalFilesFolder(),
                        TemporalFileUtils.getRandomFileName(temporalFileName));
                ContainerUtils.aes256EncryptFile(nonce, temporalFile.getAbsolutePath(),
                        encryptedTemporalFile.getAbsolutePath());
                fileToStore = encryptedTemporalFile;
            } else {
                // Remove mixin if already present
                if (contentNode.isNodeType("mix:mpAES256GCM")) {
                    // The mixins are removed when storing plaintext because
                    // retrieveFileFromRepository treats content as encrypted whenever
                    // mpEncryptable_method has at least one value. Leftover markers would make it
                    // try to decrypt plain bytes.
                    contentNode.removeMixin("mix:mpAES256GCM");
                }
                if (contentNode.isNodeType("mix:mpEncryptable")) {
                    contentNode.removeMixin("mix:mpEncryptable");
                }
                fileToStore = temporalFile;
            }
            try (InputStream is = Files.newInputStream(fileToStore.toPath())) {
                // The binary is created and assigned while the stream is open; try-with-resources
                // closes the stream after the property is set.
                Binary newContent = session.getValueFactory().createBinary(is);

                contentNode.setProperty("{http://www.jcp.org/jcr/1.0}data", newContent);
            }
        } catch (IOException e) {
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_OBJECT_IS_NOT_FILE,
                    e, "Error al procesar archivo temporal para el nodo " + currentNode.getPath());
        } finally {
            // Runs on success and on failure for every path past the argument check. The caller
            // must not reuse temporalFileName afterwards. The encrypted intermediate file, when
            // one was made, is removed too.
            TemporalFileUtils.deleteTemporalFile(temporalFileName);
            if (encryptedTemporalFile != null) {
                TemporalFileUtils.deleteTemporalFile(encryptedTemporalFile.getName());
            }
        }
    }

    /**
     * Metodo ejemplo de utilizacion del API ECM.
     *
     * @param args argumentos de linea de comandos
     */
    public static void main(String[] args) {

        // Configures a log4j console appender at INFO on the root logger for this demo run only.
        ConsoleAppender console = new ConsoleAppender();
        String pattern = "%d [%p|%c|%C{1}] %m%n";
        console.setLayout(new PatternLayout(pattern));
        console.setThreshold(Level.INFO);
        console.activateOptions();
        //add appender to any Logger (here is root)
        org.apache.log4j.Logger.getRootLogger().addAppender(console);

        ConfigFile.loadProperties();
        try {
            ContainerManager manager = new ContainerManager();

            manager.initializeRepository("usuario_demo", "<password>", "REPOSITORIO_DEMO");
            LOGGER.info("----------> "
                    + manager.retrieveDataNodes("SELECT * FROM [nt:folder] AS s WHERE ISCHILDNODE(s, '/Expediente1') ORDER BY [jcr:created] ASC"));
        } finally {
            // The stores are destroyed even when initialization fails.
            DocumentStoreManager.destroyStores();
        }
    }

    /**
     * retorna todos los PrimaryNodeTypeNames en una lista de objetos String.
     *
     * @return lista de String
     */
    private List<String> getPrimaryNodeTypeNames() {
        // Drives the type filter of the two full-text searches without ACL.
        List<MPNodeType> primaryNodeTypes = this.retrieveAllPrimaryNodeTypes();
        List<String> nodeTypeNames = new ArrayList<>();
        for (MPNodeType type : primaryNodeTypes) {
            nodeTypeNames.add(type.getNodeName());
        }
        return nodeTypeNames;
    }

    /**
     * Valida archivo temporal para un nodo dado.
     *
     * @param temporalFileName nombre de archivo temporal
     * @throws IOException si el nombre es vacio, el archivo no existe o esta vacio
     */
    private void validateNodeTemporalFile(String temporalFileName) throws IOException {
        // Null, blank, missing and zero-byte files are all refused. An empty upload can never be
        // stored as a file node.
        if (temporalFileName == null || temporalFileName.trim().isEmpty()) {
            throw new IOException("No se suministró el nombre del archivo temporal " + temporalFileName);
        }
        File temporalFile = TemporalFileUtils.getTemporalFile(temporalFileName);
        if (!temporalFile.exists()) {
            throw new IOException("No se encontró el archivo temporal " + temporalFileName);
        }
        if (temporalFile.length() == 0) {
            throw new IOException("No hay información (cero bytes) en el archivo temporal " + temporalFileName);
        }
    }

    /**
     * Recupera la ruta de destino absoluta para la carga de archivos temporales para un nodo dado.
     *
     * @return el valor de temporal files folder
     */
    public String getTemporalFilesFolder() {
        return TemporalFileUtils.getTemporalFilesFolder().getAbsolutePath();
    }

    /**
     * Obtiene un nombre de archivo aleatorio a partir del nombre dado.
     *
     * @param fileName the file name
     * @return el objeto string
     */
    public String getRandomFileName(String fileName) {
        return TemporalFileUtils.getRandomFileName(fileName);
    }

    /**
     * Retrieve file from repository.
     *
     * @param nodePath the node path
     * @return el objeto string
     */
    public String retrieveFileFromRepository(String nodePath) {
        return retrieveFileFromRepository(nodePath, true);
    }

    /**
     * retrieve the file as is in the repository. If the file is encrypted it is not desencrypted.
     *
     * @param nodePath the node path
     * @return the string
     */
    public String retrieveFileAsIsFromRepository(String nodePath) {
        return retrieveFileFromRepository(nodePath, false);
    }

    /**
     * Retrieve file from repository.
     *
     * @param nodePath the node path
     * @param decrypt the decrypt
     * @return el objeto string
     */
    private String retrieveFileFromRepository(String nodePath, boolean decrypt) {
        File encryptedTemporalFile = null;
        String fileName;
        try {
            Node node = session.getNode(nodePath);
            NodeType originalNodeType = node.getPrimaryNodeType();

            // Rejected only when the node is neither nt:file nor has a jcr:content child. A
            // non-file node with jcr:content passes.
            if (!originalNodeType.isNodeType("nt:file") && !node.hasNode("{http://www.jcp.org/jcr/1.0}content")) {

                throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_OBJECT_IS_NOT_FILE,
                        "El nodo no es tipo archivo " + nodePath);
            }

            Node contentNode = node.getNode("{http://www.jcp.org/jcr/1.0}content");
            // Content counts as encrypted when mpEncryptable_method exists with at least one
            // value.
            boolean encryptedContent = contentNode.hasProperty("mpEncryptable_method")
                    && contentNode.getProperty("mpEncryptable_method").getValues().length > 0;
            // The node must have a fileName property; it seeds the random output name.
            fileName = node.getProperty("fileName").getString();
            // The returned file lives in the temporal folder under a random name. It belongs to
            // the caller, who should remove it with deleteTemporalFile.
            File temporalFile = new File(TemporalFileUtils.getTemporalFilesFolder(),
                    TemporalFileUtils.getRandomFileName(fileName));
            // The stored bytes go to a second temporal file first. They are then decrypted into
            // the output using the nonce kept on the content node.
            if (encryptedContent && decrypt) {
                String nonce = contentNode.getProperty("mpAES256GCM_nonce").getString();
                encryptedTemporalFile = new File(TemporalFileUtils.getTemporalFilesFolder(),
                        TemporalFileUtils.getRandomFileName(fileName));
                try (OutputStream out = Files.newOutputStream(encryptedTemporalFile.toPath())) {
                    JcrUtils.readFile(node, out);
                }
                ContainerUtils.aes256DecryptFile(nonce, encryptedTemporalFile.getAbsolutePath(),
                        temporalFile.getAbsolutePath());
            } else {
                try (OutputStream out = Files.newOutputStream(temporalFile.toPath())) {
                    JcrUtils.readFile(node, out);
                }
            }
            // Only the file name is returned, not the path; it resolves against
            // getTemporalFilesFolder.
            return temporalFile.getName();
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        } catch (IOException ex) {
            ECMLogger.mainLogger.error("Error I/O", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(2, ex);
        } finally {
            // Only the intermediate encrypted copy is removed. The returned file stays, even when
            // an error is thrown after it was created.
            if (encryptedTemporalFile != null && decrypt) {
                TemporalFileUtils.deleteTemporalFile(encryptedTemporalFile.getName());
            }
        }
    }

    /**
     * Elimina un archivo temporal para un nodo dado.
     *
     * @param fileName nombre de archivo
     */
    public void deleteTemporalFile(final String fileName) {
        TemporalFileUtils.deleteTemporalFile(fileName);
    }

    /**
     * Checks if is repository base node.
     *
     * @param node el nodo
     * @return true, if is repository base node
     * @throws javax.jcr.RepositoryException en caso de error
     */
    private boolean isRepositoryBaseNode(Node node) throws javax.jcr.RepositoryException {
        // The repository base node is the depth-1 nt:folder whose name equals the root's
        // displayName property. For a repository set up as "Archivo", that is /Archivo. A root
        // without displayName raises PathNotFoundException here, so deleting any depth-1 folder
        // then fails.
        if (node.getDepth() == 1 && node.getPrimaryNodeType().getName().equals(BASE_NODE_TYPE)) {
            Node rootNode = session.getRootNode();
            String displayName = rootNode.getProperty(REPO_DISPLAY_NAME).getString();
            return displayName.equals(node.getName());
        }
        return false;
    }

    /**
     * Obtiene el lenguaje configurado en la propiedad del repositorio.
     *
     * @return el lenguaje
     * @throws javax.jcr.RepositoryException en caso de error
     */
    private String getLuceneIndexLanguage() throws javax.jcr.RepositoryException {
        Node rootNode = session.getRootNode();
        return rootNode.getProperty(REPO_ANALYZER_LANGUAGE).getString();

    }

    /**
     * Setup created repository.
     *
     * @param repositoryName el nombre del repositorio
     * @param language de repositorio
     */
    public void setupCreatedRepository(String repositoryName, ERepositoryLanguage language) {
        // Steps in order: create the full-text index if the old repository has none, create the
        // base folder, then write displayName and the analyzer language on the root.
        // persistDataNode saves on its own. If the final save fails, the base folder exists
        // without a matching displayName.
        try {

            // XXXXX: Old repositories not having fulltext indexes

            if (!session.nodeExists("/oak:index/LuceneFullText")) {
                ECMLogger.mainLogger.info("Creando Indice Lucene fulltext oak:index");
                createLuceneFullTextIndex(language);
            }

            // The base folder is an nt:folder, so the null temporal file name is never used; only
            // nt:file nodes read it.
            MPDataNode baseFolder = MPDataNode.createDataNode(repositoryName, retrieveNodeType(BASE_NODE_TYPE));

            persistDataNode(baseFolder, null);
            // XXXXX: Additional properties
            Node rootNode = session.getRootNode();
            // Must equal the base folder's name, because isRepositoryBaseNode identifies that
            // folder by this value.
            rootNode.setProperty(REPO_DISPLAY_NAME, repositoryName);
            // createLuceneIndex later reads this property through getLuceneIndexLanguage. Index
            // creation fails on a repository without it.
            rootNode.setProperty(REPO_ANALYZER_LANGUAGE, language.getId());

            session.save();
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_UNSUPPORTED_OPERATION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
    }

    /**
     * Exportar un tipo de nodo hacia un nombre de archivo temporal.
     *
     * @param nodeTypeName nombre de tipo de nodo
     * @return el objeto string
     */
    public String exportNodeType(String nodeTypeName) {
        try {
            validateNullSession();
            NodeTypeManager manager = session.getWorkspace().getNodeTypeManager();
            // Called only to fail early: an unknown type raises NoSuchNodeTypeException, reported
            // as code 1.
            manager.getNodeType(nodeTypeName);

            List<MPNodeType> allNodeTypes = this.retrieveAllNodeTypes();
            // Construir marcshaller para exportar el tipo de nodo
            XMLNodeTypeCollection nodeTypeCollection = XmlUtils.exportNodeType(allNodeTypes, nodeTypeName);
            // Crea un jaxb context/context jaxb para un solo parametro
            JAXBContext jaxbContext = JAXBContext.newInstance(XMLNodeTypeCollection.class);
            // Usar el marcshal para escribir la salida hacia un flujo temporal.
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            // The XML is written under a random name in the temporal folder. The caller owns that
            // file.
            String fileName = TemporalFileUtils.getRandomFileName(".xml");
            try (OutputStream os = Files.newOutputStream(Paths.get(this.getTemporalFilesFolder(), fileName))) {
                jaxbMarshaller.marshal(nodeTypeCollection, os);
            }
            return fileName;
        } catch (IOException | JAXBException ex) {
            ECMLogger.mainLogger.error("Error I/O", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(2, ex);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
        }
    }

    /**
     * importar un tipo de nodo desde un nombre temporal de archivo.
     *
     * @param temporalFileName nombre temporal de archivo
     */
    public void importNodeType(String temporalFileName) {
        try {
            validateNullSession();
            JAXBContext jaxbContext = JAXBContext.newInstance(XMLNodeTypeCollection.class);

            XMLNodeTypeCollection nodeTypeCollection = null;

            // The name resolves against the temporal folder, and the finally block below deletes
            // the file whether or not the import succeeds.
            try (InputStream is = Files.newInputStream(Paths.get(this.getTemporalFilesFolder(), temporalFileName))) {
                Unmarshaller um = jaxbContext.createUnmarshaller();
                // Lector sin DTD ni entidades externas
                XMLInputFactory xif = XMLInputFactory.newFactory();
                // The stream reader rejects DTDs and external entities before JAXB reads the
                // document.
                xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                XMLStreamReader reader = xif.createXMLStreamReader(is);
                nodeTypeCollection = (XMLNodeTypeCollection) um.unmarshal(reader);
            }
            // A document that unmarshals to nothing is treated as an I/O error, code 2.
            if (nodeTypeCollection == null) {
                throw new IOException("El archivo no contiene tipos de nodo");
            }
            List<MPNodeType> nodeTypes = XmlUtils.importNodeTypes(nodeTypeCollection);
            // Los tipos se registran primero sin sus childNodes, porque una referencia requiere que el tipo
            // referenciado ya exista. Luego se actualiza cada tipo con los childNodes retirados.
            Map<String, Map<String, ChildNodeProperty>> typeReferencesMap = new HashMap<>();
            for (MPNodeType nodeType : nodeTypes) {
                // Child maps are copied before clearing, because a child reference needs the
                // referenced type to exist. The first pass registers every type without children;
                // the second restores them.
                typeReferencesMap.put(nodeType.getNodeName(), new HashMap<>(nodeType.getChildNodes()));
                // Workaround: Not including childNodes to recreate the inheritance map
                nodeType.getChildNodes().clear();
            }

            List<MPNodeType> currentTypes = this.retrieveAllNodeTypes();

            Set<String> nodeTypeNamesToImport = typeReferencesMap.keySet();

            for (MPNodeType type : currentTypes) {
                // Any name clash stops the import with code 1 before a single type is registered.
                if (nodeTypeNamesToImport.contains(type.getNodeName())) {
                    ECMLogger.mainLogger.error("El tipo " + type.getNodeName() + " ya existe. Importación cancelada.");
                    throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED);
                }
            }

            // Cargar los tipos
            for (MPNodeType nodeType : nodeTypes) {
                // User load method to garantee the validations
                loadNodeDataType(nodeType);
            }
            // Hacer un segundo pass importando todos los hijos
            for (MPNodeType nodeType : nodeTypes) {
                // The second pass restores each type's children through updateNodeType, which
                // applies the cycle check. If a later type fails, the types registered before it
                // stay registered.
                nodeType.setChildNodes(typeReferencesMap.get(nodeType.getNodeName()));
                this.updateNodeType(nodeType);
            }
        } catch (IOException | JAXBException | XMLStreamException ex) {
            ECMLogger.mainLogger.error("Error I/O", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(2, ex);
        } finally {
            TemporalFileUtils.deleteTemporalFile(temporalFileName);
        }
    }

    /**
     * mueve un tipo de nodo como hijo de otro tipo de nodo.
     *
     * @param nodeTypeName tipo de nodo hijo
     * @param currentParentNodeTypeName tipo de nodo padre actual; si es nulo el tipo no debe tener padre
     * @param newParentNodeTypeName nuevo tipo de nodo del padre al hijo
     */
    public void moveNodeType(String nodeTypeName, String currentParentNodeTypeName, String newParentNodeTypeName) {
        // Codes, checked in order: 75 for a null or unknown type to move, 73 for a null or unknown
        // destination, 74 when the moved type is a mixin, and 72 when the destination is a file or
        // mixin type.
        validateNullSession();
        MPNodeType nodeType = null;
        MPNodeType destinationNodeType = null;

        if (nodeTypeName == null) {
            // El tipo de nodo a mover no es valido.
            throw new com.bellavel.ecm.exception.RepositoryException(75);
        }
        if (newParentNodeTypeName == null) {
            // El tipo de nodo destino no existe.
            throw new com.bellavel.ecm.exception.RepositoryException(73);
        }
        try {
            nodeType = this.retrieveNodeType(nodeTypeName);
        } catch (Exception e) {
            // El tipo de nodo a mover no es valido.
            throw new com.bellavel.ecm.exception.RepositoryException(75);
        }

        try {
            destinationNodeType = this.retrieveNodeType(newParentNodeTypeName);
        } catch (Exception e) {
            // El tipo de nodo destino no existe.
            throw new com.bellavel.ecm.exception.RepositoryException(73);
        }
        if (nodeType.isMixin()) {
            throw new com.bellavel.ecm.exception.RepositoryException(74);
        }

        if (destinationNodeType.isFile() || destinationNodeType.isMixin()) {
            throw new com.bellavel.ecm.exception.RepositoryException(72);
        }

        // AVOID loops
        List<MPNodeType> nodeTypes = this.retrieveAllNodeTypes();
        // Rejects with code 76 when the moved type already sits above the new parent. Example: if
        // T declares child P, P may not take T as a child.
        if (this.alreadyParent(nodeTypeName, newParentNodeTypeName, nodeTypes)) {
            throw new com.bellavel.ecm.exception.RepositoryException(76,
                    new Object[] { newParentNodeTypeName, nodeTypeName });
        }
        // continue validations
        Map<String, ChildNodeProperty> childNodeDestination = destinationNodeType.getChildNodes();
        // Repeated node name failure
        for (Map.Entry<String, ChildNodeProperty> prop : childNodeDestination.entrySet()) {
            ChildNodeProperty childNodePropertyDestination = prop.getValue();
            String nodeTypeDest = childNodePropertyDestination.getDataType();
            // The destination must not already declare a child of this type; that is also code 76.
            if (nodeTypeDest.equals(nodeTypeName)) {
                // El proceso de Mover los Tipos de Nodo va a generar una estructura incorrecta.
                throw new com.bellavel.ecm.exception.RepositoryException(76,
                        new Object[] { nodeTypeName, newParentNodeTypeName });
            }
        }
        // Si se envia el padre actual del nodo hijo mover, sino se mueve desde la primera dimension
        if (currentParentNodeTypeName != null) {
            // When a current parent is given, the type must be one of its declared children, or
            // code 72 is thrown. The first matching relation is the one moved.
            MPNodeType currentParentNodeType = this.retrieveNodeType(currentParentNodeTypeName);
            Map<String, ChildNodeProperty> childNodeRelations = currentParentNodeType.getChildNodes();
            boolean isCurrentChild = false;
            /*
             * VALIDACION DE RELACION DE LOS TIPOS DE NODO
             */
            ChildNodeProperty nodeRelation = null;
            for (Map.Entry<String, ChildNodeProperty> prop : childNodeRelations.entrySet()) {
                ChildNodeProperty childNodePropertyDestination = prop.getValue();
                if (childNodePropertyDestination.getDataType().equals(nodeTypeName)) {
                    isCurrentChild = true;
                    nodeRelation = childNodePropertyDestination;
                    break;
                }
            }
            /*
             * VALIDACION DE MOVIMIENTO DE LOS NODOS
             */
            if (!isCurrentChild) {
                throw new com.bellavel.ecm.exception.RepositoryException(72);
            }
            /*
             * MOVIENDO LOS NODOS
             */
            childNodeRelations.remove(nodeRelation.getName());

            // The relation keeps its name unless the destination already uses it. Then a suffix is
            // added: "doc" becomes "doc_1", then "doc_2", and so on.
            nodeRelation.setName(this.getRelationName(nodeRelation.getName(), new ArrayList<>(childNodeDestination.values())));
            destinationNodeType.addChildNodes(nodeRelation);
            /*
             * ACTUALIZACION DE LOS NODOS
             */
            this.loadCNDinRepository(currentParentNodeType.toString());
            // The current parent is re-registered first, then the destination. These are separate
            // registrations, so if the second fails the relation is already gone from the first.
            this.loadCNDinRepository(destinationNodeType.toString());
        } else {
            if (nodeType.getParent() != null) {
                // With no current parent given, the type must have no parent at all, or code 71 is
                // thrown.
                throw new com.bellavel.ecm.exception.RepositoryException(71);
            }
            // A fresh relation named after the type itself, made unique among the destination's
            // existing relations.
            ChildNodeProperty nodeRelation = new ChildNodeProperty();
            nodeRelation.setName(this.getRelationName(nodeType.getNodeName(), new ArrayList<>(destinationNodeType.getChildNodes().values())));
            nodeRelation.setDataType(nodeType.getNodeName());
            destinationNodeType.addChildNodes(nodeRelation);
            /*
             * ACTUALIZACION DEL NODO DESTINO
             */
            this.loadCNDinRepository(destinationNodeType.toString());
        }
    }

    /**
     * Genera un nombre de relación único entre un tipo de nodo padre y un tipo de nodo hijo.
     *
     * @param name relacion nombre de relacion
     * @param relations the relations
     * @return el objeto string
     */
    private String getRelationName(String name, List<ChildNodeProperty> relations) {
        // Produces a relation name not yet used in relations. Example: name "doc" with existing
        // relations "doc" and "doc_1" yields "doc_2". After each rename the scan starts over,
        // because the new candidate may collide with an entry already passed.
        String result = name;
        int counter = 0;
        boolean nameFound;
        do {
            nameFound = false;
            for (ChildNodeProperty relation : relations) {
                if (relation.getName().equals(result)) {
                    counter++;
                    result = name + "_" + counter;
                    nameFound = true;
                    break;
                }
            }
        } while (nameFound);
        return result;
    }

    /**
     * Indica si un tipo de nodo ya es ancestro de otro.
     *
     * @param nodeType el valor de node type
     * @param newParent el valor de new parent
     * @param nodeTypes the node types
     * @return true, if successful
     */
    private boolean alreadyParent(String nodeType, String newParent, List<MPNodeType> nodeTypes) {
        // True when nodeType already sits somewhere above newParent in the child-node graph. That
        // means a chain of child declarations leads from nodeType down to newParent, so making
        // newParent declare nodeType as a child would close a cycle. Example: A declares child B
        // and B declares child C. Then alreadyParent("A", "C", types) is true, and C may not
        // declare A as a child.
        List<List<String>> parents = this.getAncestors(newParent, nodeTypes);
        Set<String> ancestors = new HashSet<>();
        for (List<String> ancestorList : parents) {
            ancestors.addAll(ancestorList);
        }
        return ancestors.contains(nodeType);
    }

    /**
     * Recoje todos los ancestros de un tipo de nodo.
     *
     * @param nodeTypeName tipo del nodo nombre de nodo a iterar
     * @param nodeTypes the node types
     * @return los ancestros agrupados por nivel
     */
    private List<List<String>> getAncestors(String nodeTypeName, List<MPNodeType> nodeTypes) {
        // Returns ancestors grouped by level, nearest first. If C's only parent is B and B's only
        // parent is A, the result is [[B], [A]]. The loop stops only when a level has no parents,
        // which holds while the child-node graph stays acyclic. updateNodeType and moveNodeType
        // reject changes that would break that.
        List<List<String>> result = new ArrayList<>();

        List<String> nodeParents = getDirectParents(nodeTypeName, nodeTypes);
        result.add(nodeParents);
        // An empty first level still appears in the result as an empty list. alreadyParent then
        // sees no ancestors.
        boolean done = nodeParents.isEmpty();
        while (!done) {
            List<String> newParents = new ArrayList<>();
            for (String parent : nodeParents) {
                newParents.addAll(getDirectParents(parent, nodeTypes));
            }
            done = newParents.isEmpty();
            if (!newParents.isEmpty()) {
                result.add(newParents);
            }
            nodeParents = newParents;
        }
        return result;
    }

    /**
     * Recoje los padres directos de este tipo de nodo.
     *
     * @param nodeTypeName the node type name
     * @param nodeTypes the node types
     * @return la lista de padres directos
     */
    private List<String> getDirectParents(String nodeTypeName, List<MPNodeType> nodeTypes) {
        List<String> result = new ArrayList<>();
        for (MPNodeType nodeType : nodeTypes) {
            // A type that declares itself as a child is skipped here, so a self-reference never
            // counts as its own parent. Matching is by exact required type name. A parent that
            // declares the same child type twice is listed twice.
            if (nodeType.getNodeName().equals(nodeTypeName)) {
                continue;
            }
            for (Map.Entry<String, ChildNodeProperty> entry : nodeType.getChildNodes().entrySet()) {
                if (entry.getValue().getDataType().equals(nodeTypeName)) {
                    result.add(nodeType.getNodeName());
                }
            }
        }
        return result;
    }

    /**
     * Mueve un nodo de un nodo padre a uno nuevo.
     *
     * @param nodePath ruta absoluta del nodo a mover i.e. /myfolder/file.jpg
     * @param currentParentPath ruta del nodo padre actual
     * @param newParentPath ruta del nuevo nodo padre
     */
    public void moveContentNode(String nodePath, String currentParentPath, String newParentPath) {
        // Codes: 66 when the node path equals the new parent path, and 60, 61 or 62 when the node,
        // current parent or new parent cannot be read. 63 means the destination's type does not
        // declare a child of exactly the node's type. An existing item at the target is code 65.
        // Other repository errors are code 66.
        validateNullSession();
        MPDataNode node = null;
        MPDataNode destNode = null;
        MPDataNode sourceFolder = null;
        try {
            if (nodePath.equals(newParentPath)) {
                // El nombre del padre es el mismo que el del hijo
                throw new com.bellavel.ecm.exception.RepositoryException(66);
            }
            try {
                node = ContainerUtils.transformNodeToDataNode(session, session.getNode(nodePath));
            } catch (Exception pExc) {
                // El nodo a mover no es valido. Error.
                throw new com.bellavel.ecm.exception.RepositoryException(60, nodePath);
            }

            try {
                destNode = ContainerUtils.transformNodeToDataNode(session, session.getNode(newParentPath));
            } catch (Exception pExc) {
                // El nodo padre de destino no es valido. Error.
                throw new com.bellavel.ecm.exception.RepositoryException(62, newParentPath);
            }

            try {
                sourceFolder = ContainerUtils.transformNodeToDataNode(session, session.getNode(currentParentPath));
            } catch (Exception pExc) {
                // El nodo padre actual no es valido. Error.
                throw new com.bellavel.ecm.exception.RepositoryException(61, currentParentPath);
            }

            /*
             * VALIDATION OF MOVE APPLICATION
             */
            if (!this.isDeclaredChildType(node.getNodeType(), destNode.getNodeType())) {
                // El nodo nuevo padre no permite la insercion de este tipo de nodo
                throw new com.bellavel.ecm.exception.RepositoryException(63,
                        new Object[] { node.getNodeType(), destNode.getName() });
            }
            if (destNode.getAbsolutePath().equals(node.getParent())) {
                // El padre actual es el mismo que el padre del hijo (una operación redundante).
                throw new com.bellavel.ecm.exception.RepositoryException(64);
            }
            /*
             * MOVING THE NODE
             */
            Node nodeBase = session.getNode(destNode.getAbsolutePath());
            // The target path is built like destinationPath: "/name" under the root, otherwise
            // "parent/name".
            String destPath = this.destinationPath(node.getName(), destNode.getAbsolutePath());

            // Folder checks are skipped when the destination is the repository base node;
            // elsewhere both parents must pass validateFolder.
            if (!this.isRepositoryBaseNode(nodeBase)) {
                Validation.validateFolder(destNode);
                Validation.validateFolder(sourceFolder);
            }

            session.move(node.getAbsolutePath(), destPath);

            session.save();
        } catch (javax.jcr.ItemExistsException accessExc) {
            // node and destNode are always set by the time move or save can raise this, so their
            // names are available for the message.
            ECMLogger.mainLogger.debug(MSJ_ACCESS_DENIED, accessExc);
            throw new com.bellavel.ecm.exception.RepositoryException(65,
                    new Object[] { node.getName(), destNode.getName() });

        } catch (javax.jcr.AccessDeniedException accessExc) {
            ECMLogger.mainLogger.debug(MSJ_ACCESS_DENIED, accessExc);
            throw new com.bellavel.ecm.exception.RepositoryException(4, accessExc);

        } catch (javax.jcr.PathNotFoundException pExc) {
            ECMLogger.mainLogger.debug("No fue posible encontrar el nodo", pExc);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_NODE_NOT_FOUND, pExc);
        } catch (org.apache.jackrabbit.oak.plugins.document.DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.debug(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(66, ex);

        }

    }

    /**
     * verifica si un tipo de nodo hijo, tipo nodo, puede ser hijo de un tipo de nodo padre.
     *
     * @param nodeTypeName tipo de nodo hijo a verificar
     * @param newParentNodeTypeName tipo de nodo padre a verificar
     * @return true, if successful
     */
    private boolean isDeclaredChildType(String nodeTypeName, String newParentNodeTypeName) {
        // Matches the exact type name only; a subtype of a declared child type does not count. An
        // unknown parent type fails with code 29.
        MPNodeType nodeType = this.retrieveNodeType(newParentNodeTypeName);
        Map<String, ChildNodeProperty> childNodeRelations = nodeType.getChildNodes();
        boolean isCurrentChild = false;
        /*
         * VALIDACION DE RELACION DE LOS TIPOS DE NODO
         */
        for (Map.Entry<String, ChildNodeProperty> prop : childNodeRelations.entrySet()) {
            ChildNodeProperty childNodePropertyDestination = prop.getValue();
            if (childNodePropertyDestination.getDataType().equals(nodeTypeName) && !isCurrentChild) {
                isCurrentChild = true;
            }
        }
        return isCurrentChild;
    }

    /**
     * Calcula la ruta destino actual y la devuelve.
     *
     * @param nodeName the node name
     * @param newParentPath ruta padre nueva
     * @return el objeto string
     */
    private String destinationPath(String nodeName, String newParentPath) {
        // Example: ("a.pdf", "/") gives "/a.pdf", and ("a.pdf", "/docs") gives "/docs/a.pdf".
        String destPath = newParentPath;
        if (PATH_SEPARATOR.equals(newParentPath)) {
            destPath = "/" + nodeName;
        } else {
            destPath = destPath + PATH_SEPARATOR + nodeName;
        }
        return destPath;
    }
}
