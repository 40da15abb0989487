/*
 * Converts values between JCR properties and plain Java objects, checking each incoming value
 * against the requested property type. It maps a repository node to an MPDataNode by combining
 * several of these helpers: getCorrectValue reads each property, getVersionNumber counts versions,
 * and other helpers supply the mixins, the parent path, file details and the OCR flag. It also
 * builds the Oak-based Repository with Lucene indexing, a security provider and a login
 * configuration, and creates the forest user with full privileges if it is missing. The remaining
 * helpers read classpath text files, pass file encryption to EncryptionUtils with the configured
 * secret, and map a language to an analyzer class. JCR and argument errors are logged and rethrown
 * as the application's own RepositoryException with a numeric code.
 */
package com.bellavel.ecm.utils;

import com.bellavel.ecm.config.ConfigFile;
import com.bellavel.ecm.exception.ExceptionNumberEnum;
import com.bellavel.ecm.index.oak.LuceneIndexEditorProvider;
import com.bellavel.ecm.logger.ECMLogger;
import com.bellavel.ecm.node.MPDataNode;
import com.bellavel.ecm.repository.ERepositoryLanguage;
import com.bellavel.ecm.security.DefaultAuthorizableActionProvider;
import com.bellavel.ecm.security.OAuthLoginModule;
import com.bellavel.ecm.security.PermissionManager;
import com.bellavel.ecm.security.UserGroupManager;
import com.bellavel.ecm.security.ldap.LdapOakConstructor;
import com.bellavel.ecm.security.model.ECMUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.AccessDeniedException;
import javax.jcr.Binary;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.nodetype.NodeType;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionManager;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.oak.Oak;
import org.apache.jackrabbit.oak.jcr.Jcr;
import org.apache.jackrabbit.oak.plugins.document.DocumentNodeStore;
import org.apache.jackrabbit.oak.plugins.index.lucene.LuceneIndexProvider;
import org.apache.jackrabbit.oak.security.authentication.user.LoginModuleImpl;
import org.apache.jackrabbit.oak.security.internal.SecurityProviderBuilder;
import org.apache.jackrabbit.oak.spi.commit.Observer;
import org.apache.jackrabbit.oak.spi.query.QueryIndexProvider;
import org.apache.jackrabbit.oak.spi.security.ConfigurationParameters;
import org.apache.jackrabbit.oak.spi.security.SecurityProvider;

/**
 * Clase con metodos de apoyo para el manejo de datos en el repositorio
 */
public class ContainerUtils {

    /**
     * Mensaje de error
     */
    private static final String MSJ_REPOSITORY_EXCEPTION = "Excepcion generada por el repositorio";
    /**
     * Nombre del tipo de nodo nt:file
     */
    private static final String NT_FILE = "nt:file";
    /**
     * Formato de propiedad para tipo de dato fecha
     */
    private static final String DATE_PROPERTY_TYPE_FORMAT = "yyyy-MM-dd";
    /**
     * Expresion regular para valores de tipo Name.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[a-zA-Z0-9ÁÉÍÓÚáéíóúÑñ][a-zA-Z0-9ÁÉÍÓÚáéíóúÑñ\\s_\\.\\-@]*");

    /**
     * Usuario global de la aplicación
     */
    public static final String FOREST = "forest";
    /**
     * Usuario admin. Las contraseñas de forest y admin vienen de la configuración
     * (ConfigFile.getForestPassword y getAdminPassword).
     */
    public static final String ADMIN = "admin";

    /**
     * DataBase del usuario
     */
    public static final String ADMIN_DB = "admin";
    /**
     * Constante con nombre de privilegio en el repositorio sobre uno o mas
     * nodos
     */
    public static final String PRIVILEGE_ALL = "jcr:all";
    /**
     * Nombres de modulo en Acl
     */
    public static final String MODULE_NODE_TYPES = "nodeTypes";
    public static final String MODULE_GROUPS = "groups";
    public static final String MODULE_USERS = "users";
    /**
     * Modulos De Usuarios con Acl
     */
    public static final String USER_MODULES_PROPERTY = "moduleAcl";
   
    public static final int BUFFER_SIZE = 8192;

    public static final String TIKA_MAX_EXTRACT_LENGTH_PROPERTY = "maxExtractLength";
    public static final String OAK_EXTRACTION_TIMEOUT = "oak.extraction.timeoutSeconds";

    public static final String ANALYZERS_NODE = "analyzers";
    public static final String ANALYZERS_DEFAULT_NODE = "default";
    public static final String ANALYZERS_DEFAULT_NODE_CLASS_PROPERTY = "class";
    /**
     * Lucene analyzer class names that getAnalizerFromLanguage returns.
     */
    public static final String SPANISH_ANALYZER = "org.apache.lucene.analysis.es.SpanishAnalyzer";
    public static final String ENGLISH_ANALYZER = "org.apache.lucene.analysis.en.EnglishAnalyzer";

    /**
     * transformNodeToDataNode treats a content node as encrypted when ENCRYPTABLE_MIXIN_METHOD has
     * at least one value, and then reads the nonce from AES256_ENCRYPTED_FILE_MIXIN_NONCE.
     */
    public static final String ENCRYPTABLE_MIXIN = "mix:mpEncryptable";
    public static final String ENCRYPTABLE_MIXIN_METHOD = "mpEncryptable_method";
    public static final String AES256_ENCRYPTION = "AES-256 GCM";
    public static final String AES256_ENCRYPTED_FILE_MIXIN = "mix:mpAES256GCM";
    public static final String AES256_ENCRYPTED_FILE_MIXIN_NONCE = "mpAES256GCM_nonce";

    /**
     * Every member is static, so the class is never instantiated.
     */
    private ContainerUtils() {
    }

    /**
     * Recibe una propiedad y devuelve un objeto con el valor correcto para ella
     *
     * @param prop Propiedad
     * @return Objeto con el valor correcto de la propiedad
     */
    public static Object getCorrectValue(Property prop) {
        try {
            // The type comes from the property definition, not from the stored value, so a
            // property under a residual definition reports UNDEFINED even when it holds a long or
            // a date.
            int type = prop.getDefinition().getRequiredType();
            // Only single-valued strings return here; a multi-valued STRING falls through to the
            // NAME/PATH branch below.
            if (type == PropertyType.STRING && !prop.isMultiple()) {
                return prop.getString();
            }
            if (type == PropertyType.DATE) {
                return prop.getDate();
            }
            if (type == PropertyType.BINARY) {
                // The whole binary is read into memory; its stream is closed and the Binary disposed.
                Binary binary = prop.getBinary();
                try (InputStream stream = binary.getStream()) {
                    return IOUtils.toByteArray(stream);
                } finally {
                    binary.dispose();
                }
            }
            if (type == PropertyType.DOUBLE) {
                return prop.getDouble();
            }
            if (type == PropertyType.DECIMAL) {
                return prop.getDecimal();
            }
            if (type == PropertyType.LONG) {
                return prop.getLong();
            }
            if (type == PropertyType.BOOLEAN) {
                return prop.getBoolean();
            }
            // Because && binds tighter than ||, the condition reads as NAME, or PATH, or
            // (multi-valued and (STRING or UNDEFINED)).
            if (type == PropertyType.NAME || type == PropertyType.PATH
                    || prop.isMultiple() && (type == PropertyType.STRING || type == PropertyType.UNDEFINED)) {
                // Only the first value of a multi-valued NAME, PATH, STRING or UNDEFINED property
                // is returned, or "" if there are none. For the other types, the JCR single-value
                // getters reject a multi-valued property with ValueFormatException (code 1).
                if (prop.isMultiple()) {
                    if (prop.getValues().length > 0) {
                        return prop.getValues()[0].getString();
                    } else {
                        return "";
                    }
                } else {
                    return prop.getString();
                }
            }
            // A single-valued UNDEFINED property is converted with getString whatever it stores,
            // so a stored long 5 comes back as the string "5".
            if (type == PropertyType.UNDEFINED) {
                return prop.getString();
            }
        } catch (RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
            // Every JCR failure during the read is wrapped with ERROR_UNDEFINED, so callers see
            // one unchecked exception type.
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED, ex);
        } catch (IOException ex) {
            ECMLogger.mainLogger.error("Error I/O", ex);
            // Only the binary stream read can throw IOException; it is reported with code 2.
            throw new com.bellavel.ecm.exception.RepositoryException(2, ex);
        }
        // Required types that no branch handles, such as REFERENCE, WEAKREFERENCE and URI, end
        // here, and transformNodeToDataNode then stores null for them.
        return null;

    }

    /**
     * Verifica si existe el formato en el texto recibido
     *
     * @param input Cadena a validar
     * @return True si la cadena cumple con el formato
     */
    private static boolean isValidDate(String input) {
        // getInstance returns a shared formatter for the pattern that uses the default time zone
        // and locale; success of the parse is the only test.
        FastDateFormat format = FastDateFormat.getInstance(DATE_PROPERTY_TYPE_FORMAT);
        try {
            format.parse(input);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Establece el valor correcto para la propiedad recibida
     *
     * @param node Nodo
     * @param name Nombre de la propiedad
     * @param type Tipo
     * @param value Valor
     */
    public static void setCorrectValue(Node node, String name, int type, Object value) {

        try {
            // In JCR, setting a null Value removes the property, so a null value clears it
            // whatever type is passed.
            if (value == null) {
                node.setProperty(name, (Value) null);
                return;
            }

            // The class name is only used in the error messages below.
            String valueClassName = value.getClass().getName();

            // The switch uses the caller's type argument; if the node's definition needs another
            // type, the repository may convert the value or throw, which ends in the
            // RepositoryException catch.
            switch (type) {
                case PropertyType.STRING:
                    if (value instanceof String) {
                        node.setProperty(name, (String) value);
                    } else {
                        throw new IllegalArgumentException("Valor de tipo " + valueClassName
                                + " no válido para el tipo " + PropertyType.TYPENAME_STRING);
                    }
                    break;
                case PropertyType.LONG:
                    if (value instanceof Long) {
                        node.setProperty(name, (Long) value);
                    } else if (value instanceof BigInteger) {
                        // longValue keeps only the low 64 bits, so 2^64 + 5 is stored as 5.
                        node.setProperty(name, ((BigInteger) value).longValue());
                    } else if (value instanceof String) {
                        try {
                            // "42" is stored as 42, while "4.2" fails parseLong and ends as error
                            // code 28 for this property.
                            Long propertyValue = Long.parseLong((String) value);
                            node.setProperty(name, propertyValue);
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException("Valor " + value
                                    + " no válido para el tipo " + PropertyType.TYPENAME_LONG);
                        }
                    } else {
                        throw new IllegalArgumentException("Valor de tipo " + valueClassName
                                + " no soportado para el tipo " + PropertyType.TYPENAME_LONG);
                    }
                    break;
                case PropertyType.DOUBLE:
                    if (value instanceof Double) {
                        node.setProperty(name, (Double) value);
                    } else if (value instanceof BigDecimal) {
                        // A decimal is stored as the nearest double, so 0.1 is not kept exactly.
                        node.setProperty(name, ((BigDecimal) value).doubleValue());
                    } else if (value instanceof String) {
                        try {
                            // parseDouble also accepts forms such as "1e3", which is stored as
                            // 1000.0.
                            Double propertyValue = Double.parseDouble((String) value);
                            node.setProperty(name, propertyValue);
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException("Valor " + value
                                    + " no válido para el tipo " + PropertyType.TYPENAME_DOUBLE);
                        }
                    } else {
                        throw new IllegalArgumentException("Valor de tipo " + valueClassName
                                + " no válido para el tipo " + PropertyType.TYPENAME_DOUBLE);
                    }
                    break;
                case PropertyType.DATE:
                    if (value instanceof String) {
                        String valueStr = (String) value;
                        // The string is checked here and parsed again in getCalendarValue, so the
                        // check and the stored value use the same pattern.
                        if (isValidDate(valueStr)) {
                            node.setProperty(name, getCalendarValue(valueStr));
                        } else {
                            throw new IllegalArgumentException("Valor " + value
                                    + " no válido para el tipo " + PropertyType.TYPENAME_DATE);
                        }
                    } else if (value instanceof Calendar) {
                        node.setProperty(name, (Calendar) value);
                    } else {
                        throw new IllegalArgumentException("Valor de tipo " + valueClassName
                                + " no válido para el tipo " + PropertyType.TYPENAME_DATE);
                    }
                    break;
                case PropertyType.BOOLEAN:
                    if (value instanceof Boolean) {
                        node.setProperty(name, (Boolean) value);
                    } else if (value instanceof String) {
                        // parseBoolean never throws: only "true" in any letter case gives true, so
                        // "yes" or "1" store false.
                        node.setProperty(name, Boolean.parseBoolean((String) value));
                    } else {
                        throw new IllegalArgumentException("Valor de tipo " + valueClassName
                                + " no valido para el tipo " + PropertyType.TYPENAME_BOOLEAN);
                    }
                    break;
                case PropertyType.NAME:
                    if (value instanceof String) {
                        String strValue = (String) value;

                        // The regex below would reject an empty string too, since it needs one
                        // leading character; this check gives a clearer message.
                        if (strValue.isEmpty()) {
                            throw new IllegalArgumentException("No se permite una cadena vacía como valor para el tipo Name");
                        }

                        // matches() tests the whole string: "Informe 2-a@x" passes, while "-abc"
                        // (bad first character) and "nt:file" (colon not allowed) fail.
                        Matcher matcher = NAME_PATTERN.matcher(strValue);
                        if (matcher.matches()) {
                            node.setProperty(name, strValue);
                        } else {
                            throw new IllegalArgumentException("Valor " + value
                                    + " no válido para el tipo " + PropertyType.TYPENAME_NAME);
                        }
                    } else {
                        throw new IllegalArgumentException("Valor de tipo " + valueClassName
                                + " no soportado para el tipo " + PropertyType.TYPENAME_NAME);
                    }
                    break;
                case PropertyType.PATH:
                    if (value instanceof String) {
                        // Path strings are stored as given; this method does not check their form.
                        node.setProperty(name, (String) value);
                    } else {
                        throw new IllegalArgumentException("Valor de tipo " + valueClassName
                                + " no soportado para el tipo " + PropertyType.TYPENAME_PATH);
                    }
                    break;
                default:
                    // Any other type code, such as BINARY, DECIMAL or REFERENCE, is rejected with
                    // code 30 and the property name.
                    ECMLogger.mainLogger.error("No existe un parseo de tipo para " + value.getClass().getName());
                    throw new com.bellavel.ecm.exception.RepositoryException(30, name);
            }
        } catch (RepositoryException ex) {
            // JCR errors while setting the property are wrapped with ERROR_UNDEFINED, while type
            // and format errors become code 28 in the catch below.
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED, ex);
        } catch (IllegalArgumentException ex) {
            ECMLogger.mainLogger.error("Valor incorrecto para la propiedad " + name, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(28, name, ex);
        }

    }

    /**
     * Convierte el valor recibido a un tipo Calendar
     *
     * @param valueStr Valor
     * @return Calendar con valor cargado
     * @throws RepositoryException Excepcion generada por el repositorio
     */
    private static Calendar getCalendarValue(String valueStr) throws RepositoryException {

        // The Calendar uses the default time zone, and only the date fields come from the string,
        // so the time is midnight local time.
        FastDateFormat format = FastDateFormat.getInstance(DATE_PROPERTY_TYPE_FORMAT);
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(format.parse(valueStr));
            return cal;
        } catch (ParseException ex) {
            ECMLogger.mainLogger.error("No se pudo obtener objeto Calendar desde al cadena " + valueStr);
        }
        return null;
    }

    /**
     * Verifica si la ruta contiene un prefijo reservado
     *
     * @param typeName Ruta a verificar
     * @return Falso si no tiene un prefijo reservado
     */
    public static boolean verifyReservedPrefixes(String typeName) {
        // indexOfAny matches the prefixes anywhere in the string, not only at the start:
        // "/docs/jcr:content" gives true, "/docs/report" gives false, and a null string gives -1
        // and so false.
        return StringUtils.indexOfAny(typeName, new String[]{"jcr:", "oak:", "rep:", "mix:", "nt:"}) != -1;
    }

    /**
     * Verifica si el tipo es un mixin para indexar OCR
     *
     * @param typeName Cadena con el nombre del tipo
     * @return true si coincide con una de las excepciones
     */
    public static boolean verifySystemMixins(String typeName) {
        // Exact name match only; these two mixins are kept by transformNodeToDataNode even though
        // they carry the reserved mix: prefix.
        return "mix:withHash".equals(typeName) || "mix:ocrAnalyzable".equals(typeName);
    }

   
    /**
     * Devuelve un objeto con los datos del nodo recibido
     *
     * @param session Session del repositorio
     * @param originalNode Nodo a mapear
     * @return Objeto de tipo DataNode con la informacion del nodo
     */
    public static MPDataNode transformNodeToDataNode(Session session, Node originalNode) {
        try {
            // The path is that of the corresponding node in the session's own workspace, so the
            // result follows the caller's workspace.
            String workspaceName = session.getWorkspace().getName();
            String absPath = originalNode.getCorrespondingNodePath(workspaceName);
            MPDataNode dataNode = new MPDataNode();
            // The root and paths holding a reserved prefix skip the version lookup, which leaves
            // nodeVersion unset for them.
            if (!verifyReservedPrefixes(absPath) && !"/".equals(absPath)) {
                dataNode.setNodeVersion(getVersionNumber(session, originalNode.getMixinNodeTypes(), absPath));
            }
            dataNode.setIdentifier(originalNode.getIdentifier());
            dataNode.setName(originalNode.getName());
            dataNode.setAbsolutePath(absPath);

            // With mixins [mix:versionable, mix:withHash, custom:tagged], only mix:withHash and
            // custom:tagged are copied; other reserved-prefix mixins are dropped.
            for (NodeType type : originalNode.getMixinNodeTypes()) {
                if (verifySystemMixins(type.getName())) {
                    dataNode.getMixin().add(type.getName());
                } else if (!verifyReservedPrefixes(type.getName())) {
                    dataNode.getMixin().add(type.getName());
                }
            }
            // Only the presence of extractedText is tested; its value is not read here.
            if (verifyExtractedTextOCR(originalNode)) {
                dataNode.setOcr(true);
            }
            // The root has no parent, so its parent field stays unset.
            if (!"/".equals(dataNode.getAbsolutePath())) {
                dataNode.setParent(calculateParentPath(dataNode.getAbsolutePath()));
            }
            NodeType originalNodeType = originalNode.getPrimaryNodeType();
            // A missing fileName property leaves the content file name unset and does not stop the
            // mapping.
            assignFileNameIfExists(originalNode, dataNode);
            // A node counts as a file by its nt:file type or by having a jcr:content child, and
            // that child must have jcr:mimeType or the lookup throws and the whole mapping fails
            // with ERROR_UNDEFINED.
            if (originalNodeType.isNodeType(NT_FILE) || originalNode.hasNode("{http://www.jcp.org/jcr/1.0}content")) {
                Node content = originalNode.getNode("{http://www.jcp.org/jcr/1.0}content");
                dataNode.setMimeType(content.getProperty("{http://www.jcp.org/jcr/1.0}mimeType").getString());
                if (content.hasProperty("{http://www.jcp.org/jcr/1.0}data"))
                    dataNode.setContentSize(content.getProperty("{http://www.jcp.org/jcr/1.0}data").getLength());
                // Encryption is detected from a non-empty method property on the content node, not
                // from the mixin type itself.
                boolean encryptedContent = content.hasProperty(ENCRYPTABLE_MIXIN_METHOD)
                        && content.getProperty(ENCRYPTABLE_MIXIN_METHOD).getValues().length > 0;

                // El nonce del contenido cifrado solo se expone al usuario global
                if (encryptedContent && session.getUserID().equals(FOREST)) {
                    // When content is encrypted and the session user is forest, the nonce property
                    // must exist or the mapping fails; it is added with type name STRING.
                    String nonce = content.getProperty(AES256_ENCRYPTED_FILE_MIXIN_NONCE).getString();
                    dataNode.getProperties().put("_Nonce", nonce);
                    dataNode.getDataTypesProperties().put("_Nonce", PropertyType.TYPENAME_STRING.toUpperCase());
                }
            }
            // For a frozen node in version storage, jcr:frozenPrimaryType then replaces this
            // value, so a frozen copy reports the type of the node it was taken from.
            dataNode.setNodeType(originalNode.getPrimaryNodeType().getName());
            if (originalNode.hasProperty("jcr:frozenPrimaryType"))
                dataNode.setNodeType(originalNode.getProperty("jcr:frozenPrimaryType").getString());
            // Every property of the node itself, jcr: ones included, is copied; binary properties
            // are read fully into memory by getCorrectValue, and a property named _Nonce would
            // overwrite the entry set above.
            PropertyIterator iterator = originalNode.getProperties();
            while (iterator.hasNext()) {
                Property prop = iterator.nextProperty();
                dataNode.getProperties().put(prop.getName(), ContainerUtils.getCorrectValue(prop));
                // Type names are the JCR names in upper case, such as "STRING", "DATE" or
                // "UNDEFINED", and come from the definition, like the value itself.
                dataNode.getDataTypesProperties().put(prop.getName(), PropertyType.nameFromValue(prop.getDefinition().getRequiredType()).toUpperCase());
            }
            // Uses the same test as the content block above, so isFile is true exactly when file
            // details were read.
            dataNode.setIsFile(originalNodeType.isNodeType(NT_FILE) || originalNode.hasNode("{http://www.jcp.org/jcr/1.0}content"));
            return dataNode;
        } catch (NoSuchWorkspaceException ex) {
            ECMLogger.mainLogger.error("No existe el espacio de trabajo solicitado", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(23, ex);
        } catch (AccessDeniedException ex) {
            ECMLogger.mainLogger.error("No hay permisos sobre este nodo", ex);
            throw new com.bellavel.ecm.exception.RepositoryException(4, ex);
        } catch (RepositoryException ex) {
            ECMLogger.mainLogger.error(MSJ_REPOSITORY_EXCEPTION, ex);
            throw new com.bellavel.ecm.exception.RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED, ex);
        }
   
    }

    /**
     * Cuenta las versiones del nodo segun los cambios de fecha de modificacion
     * de sus nodos congelados
     */
    private static String getVersionNumber(Session session, NodeType[] mixins, String path){
        try {
            // Only a node with mix:versionable is counted; the loop returns at the first match.
            for (NodeType mixin : mixins) {
                if(("mix:versionable").equals(mixin.getName())){
                    VersionManager versionManager =session.getWorkspace().getVersionManager();
                    VersionHistory versionHistory = versionManager.getVersionHistory(path);
                    // Frozen nodes come in linear order from the root version onward, and the
                    // count depends on that order.
                    NodeIterator iter = versionHistory.getAllLinearFrozenNodes();
                    int versionNumber = 0;
                    Calendar lastModified = null;
                    Calendar nodeLastModified = null;
                    while(iter.hasNext()){
                        Node node = iter.nextNode();
                        // Frozen nodes without lastModified are skipped, and a value equal to the
                        // previous one is not counted; the dates A, A, B, A give 3.
                        if (node.hasProperty("{http://www.jcp.org/jcr/1.0}lastModified")) {
                            nodeLastModified = node.getProperty("{http://www.jcp.org/jcr/1.0}lastModified").getDate();
                            if(!(nodeLastModified.equals(lastModified))){
                                versionNumber++;
                                lastModified = nodeLastModified;
                            }
                        }
                    }
                    return Integer.toString(versionNumber);
                }
            }
            return "0";
        } catch (Exception ex) {
            ECMLogger.mainLogger.error("El nodo a operar no es versionable", ex);
            return "0";
        }        
    }

    /**
     * Copies the node's own fileName property into the data node; if it is missing, a debug
     * message is logged, other JCR errors are logged as errors, and in both cases the mapping goes
     * on.
     */
    private static void assignFileNameIfExists(Node originalNode, MPDataNode dataNode) {
        try {
            Property fileName = originalNode.getProperty("fileName");
            dataNode.setContentFileName(fileName.getString());
        } catch (PathNotFoundException exc) {
            ECMLogger.mainLogger.debug(dataNode.getName()+" NO POSEE PROPIEDAD FILENAME", exc);
        } catch (RepositoryException ex) {
            ECMLogger.mainLogger.error("Error de repositorio", ex);
        }
    }

    /**
     * Returns true when the node has an extractedText property; a missing property or any JCR
     * error gives false.
     */
    private static boolean verifyExtractedTextOCR(Node originalNode) {
        try {
            originalNode.getProperty("extractedText");
            return true;
        } catch (PathNotFoundException exc) {

            ECMLogger.mainLogger.debug("NO POSEE PROPIEDAD PARA OCR", exc);
        } catch (RepositoryException ex) {

            ECMLogger.mainLogger.error("Error de repositorio", ex);
        }
        return false;
    }

    /**
     * Obtiene la ruta del parent dada la ruta del hijo
     *
     * @param path Ruta del hijo
     * @return Ruta del parent
     */
    private static String calculateParentPath(String path) {
        // "/a/b" gives "/a", and "/a" has its last slash at 0, so it gives "/".
        int lastIndex = path.lastIndexOf('/');

        if (lastIndex == 0) {
            return "/";
        }

        return path.substring(0, lastIndex);
    }

    /**
     * Crea un objeto Repository a partir de un DocumentNodeStore
     *
     * @param docStore DocumentNodeStore
     * @return Repository
     */
    public static Repository crearRepositorio(final DocumentNodeStore docStore) {
        
        Oak oak = null;
       boolean hasLdap = false;
        // With LDAP login enabled the Oak instance comes from LdapOakConstructor, and the JAAS
        // setup further down is skipped.
        if(LdapOakConstructor.verifyLdapLogin()) {
            oak = LdapOakConstructor.createOakWithLdapLogin(docStore);
            hasLdap = true;
        } else {
            oak = new Oak(docStore);
        }
        LuceneIndexProvider provider = new LuceneIndexProvider();
        // The authorizable action provider is passed to the user configuration under its
        // configuration key, so user and group changes go through
        // DefaultAuthorizableActionProvider.
        Map<String, Object> userParams = new HashMap<>();
        userParams.put("authorizableActionProvider", new DefaultAuthorizableActionProvider());
        Map<String, ConfigurationParameters> configurationParams = new HashMap<>();
        configurationParams.put("org.apache.jackrabbit.oak.user",
                ConfigurationParameters.of(userParams));
        ConfigurationParameters config = ConfigurationParameters.of(configurationParams);
        SecurityProvider securityProvider = SecurityProviderBuilder.newBuilder().with(config).build();
        // The same Lucene provider instance is registered twice: as the QueryIndexProvider that
        // answers queries and as the Observer that keeps its index readers current.
        Jcr jcr = new Jcr(oak)                
                .with(new LuceneIndexEditorProvider())              
                .with((QueryIndexProvider) provider)
                .with((Observer) provider)                
                .with(securityProvider)
                .withAsyncIndexing();
        // Configuration.setConfiguration replaces the JVM-wide JAAS configuration, so this affects
        // every login in the process, not just this repository.
        if (!hasLdap) {
            Configuration.setConfiguration(new Configuration() {
                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(String appName) {
                    // The same two entries are returned for every application name, in array
                    // order: the internal module is REQUIRED and the OAuth module is SUFFICIENT.
                    AppConfigurationEntry internalLoginEntry = new AppConfigurationEntry(
                            LoginModuleImpl.class.getName(),
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                            Collections.emptyMap());

                    AppConfigurationEntry oauthLoginEntry = new AppConfigurationEntry(
                            OAuthLoginModule.class.getName(),
                            AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT,
                            Collections.emptyMap());

                    return new AppConfigurationEntry[]{internalLoginEntry, oauthLoginEntry};
                }
            });
        }
        // Async indexing was enabled on the builder above, so Lucene indexes are updated in the
        // background and not within each commit.
        return jcr.createRepository();
       
    }

    /**
     * Lee el contenido de un archivo local
     *
     * @param internalPath Ruta interna (resources) del archivo
     * @return Contenido del archivo
     * @throws IOException Error de lectura del archivo
     */
    public static String readLocalFile(String internalPath) throws IOException {
        // Reads a classpath resource, resolved against this class; a leading "/" makes the path
        // absolute from the classpath root.
        StringBuilder stringBuilder = new StringBuilder();
        String line = null;

        // A missing resource returns null here, and the method then returns an empty string
        // instead of throwing.
        InputStream inputStream = ContainerUtils.class.getResourceAsStream(internalPath);
        if (inputStream != null) {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8.name()))) {
                while ((line = bufferedReader.readLine()) != null) {
                    // Every line gets "\n", so line ends are normalized and a final newline is
                    // added: "a\r\nb" becomes "a\nb\n".
                    stringBuilder.append(line).append("\n");
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Creates the forest user with the configured password and grants it jcr:all, but only when no
     * authorizable named forest exists yet; otherwise nothing changes.
     */
    public static void checkForestUser(JackrabbitSession session) throws RepositoryException {
        UserManager um = session.getUserManager();
        PermissionManager permissionManager = new PermissionManager(session);
        Authorizable authorizable = um.getAuthorizable(ContainerUtils.FOREST);
        UserGroupManager userGroupManager = new UserGroupManager(session);
        if (authorizable == null) {
            ECMLogger.mainLogger.info("Creando usuario 'forest'");

            ECMUser newUser = new ECMUser();
            newUser.setFullName(FOREST);
            // An existing forest user keeps whatever password it already has.
            newUser.setPassword(ConfigFile.getForestPassword());
            newUser.setUserName(FOREST);

            // After registration the user is looked up again, because the earlier lookup returned
            // null and the privileges need the stored Authorizable.
            userGroupManager.registerUser(newUser);
           

            //Privilegios completos para forest sobre la raiz y sobre la ruta nula
            authorizable = um.getAuthorizable(FOREST);
            permissionManager.assignPrivileges("/", authorizable, PRIVILEGE_ALL);
            permissionManager.assignPrivileges(null, authorizable, PRIVILEGE_ALL);
        }
    }

    /**
     * Loads the OCR Tika configuration from the classpath; an IOException is logged and gives an
     * empty string, and a missing file also gives an empty string through readLocalFile.
     */
    public static String readTikaConfig() {
        try {
            return ContainerUtils.readLocalFile("/OCR-tika-config.xml");
        } catch (IOException e) {
            ECMLogger.mainLogger.info("Error de lectura de archivo tika", e);
            return "";
        }
    }

    /**
     * Encrypts the input file into the output file with the configured secret and the UTF-8 bytes
     * of the nonce; a null or empty secret throws IllegalStateException before any file is
     * touched.
     */
    public static void aes256EncryptFile(String nonce, String inputFilePath, String outputFilePath) throws IOException {
        if (ConfigFile.getEncryptedFileSecret() != null && !ConfigFile.getEncryptedFileSecret().isEmpty()) {
            EncryptionUtils
                    .aes256ProcessFile(true,
                            ConfigFile.getEncryptedFileSecret().toCharArray(),
                            nonce.getBytes(StandardCharsets.UTF_8),
                            inputFilePath,
                            outputFilePath);
        } else {
            throw new IllegalStateException("No se ha definido la clave en archivo de configuracion.");
        }
    }

    /**
     * Reverses aes256EncryptFile, with the false flag instead of true, so the same secret and
     * nonce string used for encryption must be passed.
     */
    public static void aes256DecryptFile(String nonce, String inputFilePath, String outputFilePath) throws IOException {
        if (ConfigFile.getEncryptedFileSecret() != null && !ConfigFile.getEncryptedFileSecret().isEmpty()) {
            EncryptionUtils
                    .aes256ProcessFile(false,
                            ConfigFile.getEncryptedFileSecret().toCharArray(),
                            nonce.getBytes(StandardCharsets.UTF_8),
                            inputFilePath,
                            outputFilePath);
        } else {
            throw new IllegalStateException("No se ha definido la clave en archivo de configuracion.");
        }
    }

    /**
     * A null language throws IllegalArgumentException, and any enum value other than SPANISH or
     * ENGLISH throws UnsupportedOperationException.
     */
    public static String getAnalizerFromLanguage(ERepositoryLanguage language) {
        if (language == null) {
            throw new IllegalArgumentException("Idioma nulo");
        }
        switch (language) {
            case SPANISH:
                return SPANISH_ANALYZER;
            case ENGLISH:
                return ENGLISH_ANALYZER;
            default:
                throw new UnsupportedOperationException("Idioma no soportado: " + language);
        }
    }
}
