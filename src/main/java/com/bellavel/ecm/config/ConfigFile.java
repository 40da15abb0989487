package com.bellavel.ecm.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clase de utilidades para leer parámetros de configuración del archivo
 * ecm.properties
 *
 */
public class ConfigFile {

	public static final Logger LOGGER = LoggerFactory.getLogger(ConfigFile.class);
	
	/**
	 * Ruta del archivo de configuración
	 */
	public static final String RUTA_CONFIG_FILE = new File(System.getProperty("user.home"),
			"ecm.properties").getAbsolutePath();

	/**
	 * Objeto que contiene los valores leidos del archivo de configuración
	 */
	private static Properties configFileProperties;

	/**
	 * Propiedad que define el máximo tiempo de extracción de 
	 * texto de un archivo en segundos
	 */
	private static final String TEXT_EXTRACTION_TIMEOUT =
			"textExtractionTimeout";
	
	/**
	 * Valor de timeout de extracción de texto
	 */
	private static Integer textExtractionTimeout;
	
	/**
	 * Valor por defecto de timeout de extracción de texto
	 */
	private static final int DEFAULT_TEXT_EXTRACTION_TIMEOUT = 180;

	/**
	 * Propiedad que define la máxima cantidad de caracteres que se 
	 * extraen del texto de un archivo
	 */
	private static final String TEXT_EXTRACTION_MAX_LENGTH =
			"textExtractionMaxLength";
	
	/**
	 * Valor máximo de caracteres extraidos de un archivo
	 */
	private static Integer textExtractionMaxLength;
	
	/**
	 * Valor por defecto de cantidad máxima de caracteres que se 
	 * extraen del texto de un archivo
	 */
	private static final int DEFAULT_TEXT_EXTRACTION_MAX_LENGTH = 100000;

	/**
	 * Propiedad que se especifica verdadero si se encuentra habilitada
	 * la conexión con LDAP
	 */
	private static final String LDAP_ENABLED =
			"ldap.enable";
	
	/**
	 * Indica si existe conexión con LDAP habilitada
	 */
	private static Boolean ldapEnabled;
	
	/**
	 * Valor por defecto de deshabilitado para conexión con LDAP
	 */
	private static final boolean DEFAULT_LDAP_ENABLED = false;

	/**
	 * Propiedad en donde se especifica el server name o IP del servidor 
	 * de LDAP que se desea conectar
	 */
	private static final String LDAP_HOST =
			"ldap.host";
	
	/**
	 * Host o server name del servidor de LDAP
	 */
	private static String ldapHost;
	
	/**
	 * Host o server name por defecto del servidor de LDAP
	 */
	private static final String DEFAULT_LDAP_HOST = 
			"localhost";
	
	/**
	 * Propiedad en donde se especifica el puerto del servidor de LDAP
	 */
	private static final String LDAP_PORT =
			"ldap.port";
	
	/**
	 * Puerto del servidor de LDAP
	 */
	private static String ldapPort;
	
	/**
	 * Puerto por defecto del servidor de LDAP
	 */
	private static final String DEFAULT_LDAP_PORT = 
			"389";

	/**
	 * Propiedad en donde se especifica el bind del servidor de LDAP
	 */
	private static final String LDAP_BIND_DN =
			"ldap.bindDN";
	
	/**
	 * BindDN del servidor de LDAP
	 */
	private static String ldapBindDN;
	
	/**
	 * Valor por defecto del bindDN del servidor de LDAP
	 */
	private static final String DEFAULT_LDAP_BIND_DN = 
			"cn=admin";
	
	/**
	 * Propiedad en donde se especifica el bind secret del servidor de LDAP
	 */
	private static final String LDAP_BIND_SECRET = 
			"ldap.bindPassword";
	
	/**
	 * Bind secret del servidor de LDAP
	 */
	private static String ldapBindPassword;

	/**
	 * Valor por defecto del bind secret del servidor de LDAP
	 */
	private static final String DEFAULT_LDAP_BIND_SECRET = 
			"admin";
	
	/**
	 * Propiedad en donde se especifica base DN de búsqueda en el servidor de LDAP
	 */
	private static final String LDAP_BASE_DN = 
			"ldap.baseDN";
	
	/**
	 * Base DN de búsqueda en el servidor de LDAP
	 */
	private static String ldapBaseDN;
	
	/**
	 * Valor por defecto del base DN de búsqueda en el servidor de LDAP
	 */
	private static final String DEFAULT_LDAP_BASE_DN = 
			"dc=empresa,dc=example";
	
	/**
	 * Propiedad en donde se especifica el ID atributte de búsqueda de 
	 * usuarios en el servidor de LDAP
	 */
	private static final String LDAP_ID_ATTRIBUTE = 
			"ldap.idAttribute";
	
	/**
	 * ID atributte de búsqueda de usuarios en el servidor de LDAP
	 */
	private static String ldapIdAttribute;
	
	/**
	 * Valor por defecto del ID atributte de búsqueda de usuarios
	 * en el servidor de LDAP
	 */
	private static final String DEFAULT_LDAP_ID_ATTRIBUTE = 
			"cn";
	
	/**
	 * Propiedad en donde se especifica si la conexión con el servidor LDAP
	 * esta o no con protocolo SSL
	 */
	private static final String LDAP_USE_SSL = 
			"ldap.useSSL";
	
	/**
	 * Valor en donde se especifica si la conexión con el servidor LDAP
	 * esta o no con protocolo SSL
	 */
	private static Boolean ldapUseSSL;
	
	/**
	 * Valor por defecto sobre el uso o no de protocol SSL en conexión
	 * con servidor LDAP
	 */
	private static final boolean DEFAULT_LDAP_USE_SSL = 
			false;
	
	/**
	 * Propiedad en donde se especifica si la conexión con el servidor LDAP
	 * esta o no con protocolo TLS
	 */
	private static final String LDAP_USE_TLS = 
			"ldap.useTLS";
	
	/**
	 * Indica en donde se especifica si la conexión con el servidor LDAP
	 * esta o no con protocolo TLS
	 */
	private static Boolean ldapUseTLS;
	
	/**
	 * Valor por defecto sobre el uso o no de protocol TLS en conexión 
	 * con servidor LDAP
	 */
	private static final boolean DEFAULT_LDAP_USE_TLS = 
			false;
	
	/**
	 * Propiedad en donde se especifica si se valida o no el certificado
	 * electrónico de fuentes no oficiales
	 */
	private static final String LDAP_CHECK_CERTIFICATE = 
			"ldap.checkCertificate";
	
	/**
	 * Indica si se valida o no el certificado electrónico de fuentes 
	 * no oficiales
	 */
	private static Boolean ldapCheckCertificate;
	
	/**
	 * Valor por defecto para validar o no el certificado electrónico 
	 * de fuentes no oficiales
	 */
	private static final boolean DEFAULT_LDAP_CHECK_CERTIFICATE = 
			false;
	
	/**
	 * Propiedad de donde se toman los atributos con los que se crean 
	 * los grupos en el servidor de LDAP. Esta separado por comas.
	 */
	private static final String LDAP_GROUP_OBJECT_CLASSES = 
			"ldap.group.objectClasses";
	
	/**
	 * Objects class atributes de los grupos en el servidor de LDAP
	 */
	private static String ldapGroupObjectClasses;
	
	/**
	 * Valor por defecto de los atributos con los que se crean los grupos 
	 * en el servidor de LDAP
	 */
	private static final String DEFAULT_LDAP_GROUP_OBJECT_CLASSES = 
			"groupOfNames";
	
	/**
	 * Propiedad donde se tomara el member atributes de los grupos en el 
	 * servidor de LDAP
	 */
	private static final String LDAP_GROUP_MEMBER_ATTRIBUTE =
			"ldap.group.memberAttribute";
	
	/**
	 * Member atributes de los grupos en el servidor de LDAP
	 */
	private static String ldapGroupMemberAttribute;
	
	/**
	 * Valor por defecto del member atributes de los grupos en el servidor 
	 * de LDAP
	 */
	private static final String DEFAULT_LDAP_GROUP_MEMBER_ATTRIBUTE =
			"member";
	
	/**
	 * Propiedad de donde se toman los atributos de los nombres completos
	 */
	private static final String LDAP_FULL_NAME_ATTRIBUTE = 
			"ldap.fullNameAttribute";
	
	/**
	 * Atributos de los nombres completos
	 */
	private static String ldapFullNameAttribute;
	
	/**
	 * Valor por defecto de atributos de los nombres completos
	 */
	private static final String DEFAULT_LDAP_FULL_NAME_ATTRIBUTE = 
			"givenname";
	
	/**
	 * Propiedad de donde se lee la url servidor de autenticación 
	 * OAuth2
	 */
	private static final String OAUTH2_URL = 
			"oauth2.url";
	
	/**
	 * URL del servidor de autenticación OAuth2
	 */
	private static String oauth2Url;
	
	/**
	 * Valor por defecto de la url servidor de autenticación OAuth2
	 */
	private static final String DEFAULT_OAUTH2_URL = 
			"http://203.0.113.10:8082/sipa-cas/oauth/check_token";
	
	/**
	 * Propiedad de donde se lee el client ID de 
	 * autenticación OAuth2
	 */
	private static final String OAUTH2_CLIENT_ID = 
			"oauth2.clientId";
	
	/**
	 * Client ID de la autenticación OAuth2
	 */
	private static String oauth2ClientId;
	
	/**
	 * Valor por defecto del client ID de 
	 * autenticación OAuth2
	 */
	private static final String DEFAULT_OAUTH2_CLIENT_ID = 
			"CLIENT_ID_PLACEHOLDER";
	
	/**
	 * Propiedad de donde se lee el secret del client ID de 
	 * autenticación OAuth2
	 */
	private static final String OAUTH2_CLIENT_SECRET = 
			"oauth2.clientSecret";
	
	/**
	 * Secret del client ID del servidor de 
	 * autenticación OAuth2
	 */
	private static String oauth2ClientSecret;
	
	/**
	 * Valor por defecto del secret del client ID de 
	 * autenticación OAuth2
	 */
	private static final String DEFAULT_OAUTH2_CLIENT_SECRET = 
			"CLIENT_SECRET_PLACEHOLDER";
	
	/**
	 * Propiedad donde se lee directorio de la data con la 
	 * que trabaja Tesseract
	 */
	private static final String TESSERACT_DATA_DIR =
			"tessDataDir";
	
	/**
	 * Directorio de la data con la que trabaja Tesseract
	 */
	private static String tesseractDataDir;
	
	/**
	 * Valor por defecto del directorio de la data con la 
	 * que trabaja Tesseract
	 */
	private static final String DEFAULT_TESSERACT_DATA_DIR = 
			"/usr/share/tesseract-ocr/tessdata/";
	
	/**
	 * Propiedad que identifica la instancia.
	 */
	private static final String INSTANCE_ID = "ecm.instanceId";
	
	/**
	 * Valor de identificador de la instancia
	 */
	private static Integer instanceId;
	
	/**
	 * Valor por defecto de identificador de la instancia
	 */
	private static final int DEFAULT_INSTANCE_ID = 185;

	/**
	 * Dirección de servidor de mongo
	 */
	private static final String MONGODB_URL = "mongo.host";
	
	/**
	 * Dirección de servidor de mongo
	 */
	private static String mongoDBUrl;
	
	/**
	 * Dirección por defecto del servidor de mongo
	 */
	private static final String DEFAULT_MONGODB_URL = "localhost";
	
	/**
	 * Puerto del servidor de mongo
	 */
	private static final String MONGODB_PORT = "mongo.port";

	/**
	 * Puerto del servidor de mongo
	 */
	private static Integer mongoDBPort;
	
	/**
	 * Puerto por defecto del servidor de mongo
	 */
	private static final int DEFAULT_MONGODB_PORT = 27017;
	
	/**
	 * Opciones de configuración de mongoDB
	 */
	private static final String MONGODB_OPTIONS = "mongo.options";

	/**
	 * Opciones por mongoDB
	 */
	private static String mongoDBOptions;
	
	/**
	 * Unas opciones por defecto sencillas para mongo DB
	 */
	private static final String DEFAULT_MONGODB_OPTIONS = "";
	
	/**
	 * Valor del periodo de guardado del ECM en milisegundos
	 */
	private static final String WRITE_DELAY = "ecm.writeDelay";
	
	/**
	 * Valor del periodo de guardado del ECM en milisegundos
	 */
	private static Integer writeDelay;
	
	/**
	 * Valor por defecto del periodo de guardado del ECM
	 */
	private static final int DEFAULT_WRITE_DELAY = 1000;
	
	/**
	 * Valor del periodo de sincronización en milisegundos
	 */
	private static final String SYNC_DELAY = "ecm.syncDelay";

	/**
	 * Valor del periodo de sincronización en milisegundos
	 */
	private static Integer syncDelay;
	
	/**
	 * Valor por defecto de sincronización
	 */
	private static final int DEFAULT_SYNC_DELAY = 100; 
	
	/**
	 * Indica si se debe almacenar el archivo en forma encriptada en el ECM
	 */
	private static final String STORE_ENCRYPTED_FILE = "ecm.storeEncryptedFile";
	
	/**
	 * Indica si se almacena el archivo en forma encriptada
	 * en el ECM
	 */
	private static Boolean storeEncryptedFile;
	
	/**
	 * Valor por defecto que indica no almacenar el archivo en forma encriptada 
	 * en el ECM
	 */
	private static final boolean DEFAULT_STORE_ENCRYPTED_FILE = false;
	
	/**
	 * Llave utilizada para encriptar archivo
	 */
	private static final String ENCRYPTED_FILE_SECRET = "ecm.encryptedFileSecret";

	/**
	 * Llave de la contraseña del usuario global forest
	 */
	private static final String FOREST_PASSWORD = "ecm.forestPassword";

	/**
	 * Contraseña por defecto del usuario global forest
	 */
	private static final String DEFAULT_FOREST_PASSWORD = "forest";

	/**
	 * Llave de la contraseña del usuario admin del repositorio
	 */
	private static final String ADMIN_PASSWORD = "ecm.adminPassword";

	/**
	 * Contraseña por defecto del usuario admin, la que el repositorio le da al crearlo
	 */
	private static final String DEFAULT_ADMIN_PASSWORD = "admin";
	
	/**
	 * Llave de la carpeta utilizada para almacenar los archivos temporales
	 */
	private static final String TEMPORAL_FILES_FOLDER =
			"ecm.temporalFilesFolder";

	/**
	 * Carpeta utilizada para almacenar los archivos temporales
	 */
	private static String temporalFilesFolder;
	
	/**
	 * Valor por defecto de la carpeta utilizada para almacenar los 
	 * archivos temporales
	 */
	private static final String DEFAULT_TEMPORAL_FILES_FOLDER = 
			new File(System.getProperty("user.home"), "ecmTemporalFiles")
			.getAbsolutePath();
	
	/**
	 * Constructor privado que evita que se obtengan instancias de la clase
	 */
	private ConfigFile() {
	}

	/**
	 * Lee las propiedades del archivo de configuración RUTA_CONFIG_FILE
	 *
	 * @return true si la lectura fue existosa, false en caso contrario
	 */
	public static boolean loadProperties() {
		// RUTA_CONFIG_FILE was resolved from user.home when the class was initialised. Changing
		// that system property afterwards does not change which file is read.
		LOGGER.info("Cargando archivo de propiedades: {}", RUTA_CONFIG_FILE);
		// try-with-resources closes the stream on success and on any IOException from open or
		// load.
		try (FileInputStream in = new FileInputStream(RUTA_CONFIG_FILE)) {
			Properties properties = new Properties();
			// Loading from an InputStream decodes the file as ISO 8859-1. Characters outside that
			// set must be written as unicode escapes in the file.
			properties.load(in);
			// Assigned only after load returns without error. A failed reload therefore keeps the
			// previously loaded Properties rather than leaving a partial set or null.
			ConfigFile.configFileProperties = properties;
			return true;
		} catch (IOException e) {
			LOGGER.error("No se pudo cargar el archivo de configuracion.", e);
		}
		// false means nothing new was loaded. Whatever Properties were loaded earlier, if any,
		// stay in use.
		return false;
	}

	/**
	 * Obtiene las propiedades del archivo de configuración
	 *
	 * @return Properties con las propiedades
	 */
	private static Properties getProperties() {
		// Null until loadProperties has succeeded once. Every getter dereferences this result, so
		// calling any getter before a successful load throws NullPointerException.
		return ConfigFile.configFileProperties;
	}

	/**
	 * Obtiene el valor de un parámetro que se debe leer como cadena
	 *
	 * @param parameter Propiedad
	 * @param defaultValue Valor por defecto
	 * @return Valor leído. Si no se pudo leer, el valor por defecto
	 */
	private static String getStringValue(String parameter, String defaultValue) {
		// The key constants passed by the getters are never null; this only guards new callers.
		if (parameter == null) {
			throw new IllegalArgumentException("Parámetro nulo");
		}

		// A key that is present with an empty value returns that empty string. The default applies
		// only when the key is missing entirely.
		String value = ConfigFile.getProperties().getProperty(parameter);
		if (value == null) {
			value = defaultValue;
			LOGGER.warn("Propiedad {} no definida. Usando valor por defecto: "
					+ "{}", parameter, defaultValue);
		}
		return value;
	}
	
	/**
	 * Obtiene el valor de un parámetro que se debe leer como entero
	 *
	 * @param parameter Propiedad
	 * @param defaultValue Valor por defecto
	 * @return Valor leído. Si no se pudo leer, el valor por defecto
	 */
	private static int getIntValue(String parameter, int defaultValue) {
		if (parameter == null) {
			throw new IllegalArgumentException("Parámetro nulo");
		}

		// The lookup itself needs loadProperties to have succeeded first, as in getStringValue.
		String valueStr = ConfigFile.getProperties().getProperty(parameter);
		Integer intValue = null;
		if (valueStr == null) {
			LOGGER.warn("Propiedad {} no definida", parameter);
		} else {
			try {
				// parseInt accepts only an optional sign and decimal digits. Values such as "180 "
				// (Properties keeps trailing spaces of a value), "1.5", or anything outside int
				// range such as 3000000000 throw here and fall through to the default.
				intValue = Integer.parseInt(valueStr);
			} catch (NumberFormatException e) {
				LOGGER.error("Propiedad {} con valor no válido: {}", 
						parameter, valueStr);
			}
		}

		// The default is used both when the key is absent and when it does not parse. There is no
		// range check, so 0 or -5 are returned exactly as read.
		if (intValue == null) {
			intValue = defaultValue;
			LOGGER.warn("Usando valor por defecto: {}", defaultValue);
		}

		return intValue;
	}
	
	/**
	 * Obtiene el valor de un parámetro que se debe leer como boolean
	 *
	 * @param parameter Propiedad
	 * @param defaultValue Valor por defecto
	 * @return Valor leído. Si no se pudo leer, el valor por defecto
	 */
	private static boolean getBooleanValue(String parameter, boolean defaultValue) {
		if (parameter == null) {
			throw new IllegalArgumentException("Parámetro nulo");
		}

		String valueStr = ConfigFile.getProperties().getProperty(parameter);
		Boolean booleanValue = null;
		if (valueStr == null) {
			LOGGER.warn("Propiedad {} no definida", parameter);
		} else {
			// parseBoolean yields true only for "true", ignoring case. A present value such as
			// "yes" or "1" becomes false, not the default, and nothing is logged.
			booleanValue = Boolean.parseBoolean(valueStr);
		}

		// Reached only when the key is absent, because a present value always produces a non-null
		// result above.
		if (booleanValue == null) {
			booleanValue = defaultValue;
			LOGGER.warn("Usando valor por defecto: {}", defaultValue);
		}

		return booleanValue;
	}

	/**
	 * Obtiene el timeout máximo en segundos para obtener el texto de
	 * un archivo
	 *
	 * @return Tiempo máximo en segundos
	 */
	public static int getTextExtractionTimeout() {
		// Every getter below follows this pattern. The first call reads and caches the value, and
		// later calls return the cached one even after loadProperties reads the file again. There
		// is no synchronization, so two threads making the first call may both read the property.
		// They store the same value as long as the Properties object has not been replaced in
		// between.
		if (ConfigFile.textExtractionTimeout == null) {
			ConfigFile.textExtractionTimeout = getIntValue(
					TEXT_EXTRACTION_TIMEOUT,
					DEFAULT_TEXT_EXTRACTION_TIMEOUT);
		}
		// Auto-unboxing is safe here because the field was just assigned a non-null value if it
		// was null.
		return ConfigFile.textExtractionTimeout;
	}

	/**
	 * Obtiene la cantidad máxima de caracteres que se obtienen del envio 
	 * del texto de un archivo a Tesseract
	 *
	 * @return Cantidad máxima de caracteres para extraer el archivo
	 */
	public static int getTextExtractionMaxLength() {
		// The maximum is taken as read. Zero or negative values are not rejected here.
		if (ConfigFile.textExtractionMaxLength == null) {
			ConfigFile.textExtractionMaxLength = getIntValue(
					TEXT_EXTRACTION_MAX_LENGTH, DEFAULT_TEXT_EXTRACTION_MAX_LENGTH);
		}
		return ConfigFile.textExtractionMaxLength;
	}

	/**
	 * Abre el archivo de configuración para leer la configuración
	 * de Tesseract
	 *
	 * @return Flujo de lectura del archivo de configuración, null si no
	 * se pudo abrir
	 */
	public static InputStream getTesseractConfiguration() {
		try {
			// Opens a new stream on every call on the same file that loadProperties reads. The
			// caller owns the stream and must close it.
			return new FileInputStream(RUTA_CONFIG_FILE);
		} catch (IOException ex) {
			LOGGER.error("Error al cargar configuraci\ufffdn de tesseract", ex);
			// Callers must handle null, since a missing or unreadable file is reported only in the
			// log.
			return null;
		}
	}


	/**
	 * Indica si se encuentra habilitada la conexión con LDAP
	 *
	 * @return true si habilita la conexión, false en caso contrario
	 */
	public static boolean isLdapEnabled() {
		if (ConfigFile.ldapEnabled == null) {
			ConfigFile.ldapEnabled = getBooleanValue(LDAP_ENABLED,
					DEFAULT_LDAP_ENABLED);
		}
		return ConfigFile.ldapEnabled;
	}
	
	/**
	 * Obtiene el valor de host o server name del servidor de LDAP
	 *
	 * @return String con el valor de host o server name del 
	 * servidor de LDAP
	 */
	public static String getLdapHost() {
		if (ConfigFile.ldapHost == null) {
			ConfigFile.ldapHost = getStringValue(LDAP_HOST, DEFAULT_LDAP_HOST);
		}
		return ConfigFile.ldapHost;
	}
	
	/**
	 * Obtiene el valor del puerto del servidor de LDAP
	 *
	 * @return String con el valor del puerto del 
	 * servidor de LDAP
	 */
	public static String getLdapPort() {
		if (ConfigFile.ldapPort == null) {
			// Kept as text and not checked to be numeric. A non-numeric value is returned
			// unchanged.
			ConfigFile.ldapPort = getStringValue(LDAP_PORT, DEFAULT_LDAP_PORT);
		}
		return ConfigFile.ldapPort;
	}
	
	/**
	 * Obtiene el valor del bind DN del servidor de LDAP
	 *
	 * @return String con el valor del  bind DN del 
	 * servidor de LDAP
	 */
	public static String getLdapBindDN() {
		if (ConfigFile.ldapBindDN == null) {
			ConfigFile.ldapBindDN = getStringValue(LDAP_BIND_DN,
					DEFAULT_LDAP_BIND_DN);
		}
		return ConfigFile.ldapBindDN;
	}
	
	/**
	 * Obtiene el valor del bind password del servidor de LDAP
	 *
	 * @return String con el valor del  bind password del 
	 * servidor de LDAP
	 */
	public static String getLdapBindPassword() {
		// Goes through getStringValue, so when the key is missing the default is used and written
		// to the warn log like any other property.
		if (ConfigFile.ldapBindPassword == null) {
			ConfigFile.ldapBindPassword = getStringValue(LDAP_BIND_SECRET,
					DEFAULT_LDAP_BIND_SECRET);
		}
		return ConfigFile.ldapBindPassword;
	}
	
	/**
	 * Obtiene el DN base de búsqueda de usuarios en el servidor de LDAP
	 *
	 * @return String con el DN base de búsqueda de usuarios en el 
	 * servidor de LDAP
	 */
	public static String getLdapBaseDN() {
		if (ConfigFile.ldapBaseDN == null) {
			ConfigFile.ldapBaseDN = getStringValue(LDAP_BASE_DN, 
					DEFAULT_LDAP_BASE_DN);
		}
		return ConfigFile.ldapBaseDN;
	}
	
	/**
	 * Obtiene el ID atributte de búsqueda de usuarios en el servidor 
	 * de LDAP
	 *
	 * @return String con el ID atributte de búsqueda de usuarios en el 
	 * servidor de LDAP
	 */
	public static String getLdapIdAttribute() {
		if (ConfigFile.ldapIdAttribute == null) {
			ConfigFile.ldapIdAttribute = getStringValue(LDAP_ID_ATTRIBUTE, 
					DEFAULT_LDAP_ID_ATTRIBUTE);
		}
		return ConfigFile.ldapIdAttribute;
	}
	
	/**
	 * Obtiene si la conexión con el servidor LDAP esta o no con protocolo SSL
	 *
	 * @return boolean si la conexión con el servidor LDAP esta o no con 
	 * protocolo SSL
	 */
	public static boolean isLdapUseSSL() {
		if (ConfigFile.ldapUseSSL == null) {
			ConfigFile.ldapUseSSL = getBooleanValue(LDAP_USE_SSL, 
					DEFAULT_LDAP_USE_SSL);
		}
		return ConfigFile.ldapUseSSL;
	}
	
	/**
	 * Obtiene si la conexión con el servidor LDAP esta o no con protocolo TLS
	 *
	 * @return boolean si la conexión con el servidor LDAP esta o no con 
	 * protocolo TLS
	 */
	public static boolean isLdapUseTLS() {
		if (ConfigFile.ldapUseTLS == null) {
			ConfigFile.ldapUseTLS = getBooleanValue(LDAP_USE_TLS, 
					DEFAULT_LDAP_USE_TLS);
		}
		return ConfigFile.ldapUseTLS;
	}
	
	/**
	 * Indica si se debe validar el certificado de fuentes no oficiales
	 *
	 * @return boolean si se valida o no el certificado de fuentes
	 * no oficiales
	 */
	public static boolean isLdapCheckCertificate() {
		if (ConfigFile.ldapCheckCertificate == null) {
			ConfigFile.ldapCheckCertificate = getBooleanValue(LDAP_CHECK_CERTIFICATE, 
					DEFAULT_LDAP_CHECK_CERTIFICATE);
		}
		return ConfigFile.ldapCheckCertificate;
	}
	
	/**
	 * Obtiene los atributos con los que se crean
	 * los grupos en el servidor de LDAP
	 *
	 * @return String con los atributos con los que se crean
	 * los grupos en el servidor de LDAP
	 */
	public static String getLdapGroupObjectClasses() {
		if (ConfigFile.ldapGroupObjectClasses == null) {
			ConfigFile.ldapGroupObjectClasses = getStringValue(LDAP_GROUP_OBJECT_CLASSES, 
					DEFAULT_LDAP_GROUP_OBJECT_CLASSES);
		}
		return ConfigFile.ldapGroupObjectClasses;
	}
	
	/**
	 * Obtiene los member atributes de los grupos en el servidor de LDAP
	 *
	 * @return String con los member atributes de los grupos en el servidor de LDAP
	 */
	public static String getLdapGroupMemberAttribute() {
		if (ConfigFile.ldapGroupMemberAttribute == null) {
			ConfigFile.ldapGroupMemberAttribute = getStringValue(LDAP_GROUP_MEMBER_ATTRIBUTE, 
					DEFAULT_LDAP_GROUP_MEMBER_ATTRIBUTE);
		}
		return ConfigFile.ldapGroupMemberAttribute;
	}
	
	/**
	 * Obtiene el atributo de los nombres completos de los usuarios
	 *
	 * @return String con el atributo de los nombres completos
	 */
	public static String getLdapFullNameAttribute() {
		if (ConfigFile.ldapFullNameAttribute == null) {
			ConfigFile.ldapFullNameAttribute = getStringValue(LDAP_FULL_NAME_ATTRIBUTE, 
					DEFAULT_LDAP_FULL_NAME_ATTRIBUTE);
		}
		return ConfigFile.ldapFullNameAttribute;
	}
	
	/**
	 * Obtiene la URL del servidor de autenticación OAuth2
	 *
	 * @return String con la URL del servidor de autenticación OAuth2
	 */
	public static String getOauth2Url() {
		if (ConfigFile.oauth2Url == null) {
			ConfigFile.oauth2Url = getStringValue(OAUTH2_URL, 
					DEFAULT_OAUTH2_URL);
		}
		return ConfigFile.oauth2Url;
	}
	
	/**
	 * Obtiene el client ID en el servidor de autenticación
	 *
	 * @return String con el client ID de autenticación
	 */
	public static String getOauth2ClientId() {
		if (ConfigFile.oauth2ClientId == null) {
			ConfigFile.oauth2ClientId = getStringValue(OAUTH2_CLIENT_ID, 
					DEFAULT_OAUTH2_CLIENT_ID);
		}
		return ConfigFile.oauth2ClientId;
	}
	
	/**
	 * Obtiene la secret del client ID en el servidor de autenticación 
	 * OAuth2
	 *
	 * @return String con la secret del client ID de autenticación OAuth2
	 */
	public static String getOauth2ClientSecret() {
		if (ConfigFile.oauth2ClientSecret == null) {
			// Same rules as the bind password: cached on first read, with the default used and
			// logged when the key is missing.
			ConfigFile.oauth2ClientSecret = getStringValue(OAUTH2_CLIENT_SECRET, 
					DEFAULT_OAUTH2_CLIENT_SECRET);
		}
		return ConfigFile.oauth2ClientSecret;
	}
	
	/**
	 * Obtiene el directorio de trabajo de data con la que trabaja Tesseract
	 *
	 * @return String con el directorio de bajo de data de Tesseract
	 */
	public static String getTesseractDataDir() {
		if (ConfigFile.tesseractDataDir == null) {
			// The value is returned as written. No trailing separator is added to or removed from
			// a configured directory.
			ConfigFile.tesseractDataDir = getStringValue(TESSERACT_DATA_DIR, 
					DEFAULT_TESSERACT_DATA_DIR);
		}
		return ConfigFile.tesseractDataDir;
	}

	/**
	 * Obtiene el identificador de la instancia actual
	 *
	 * @return Id de la instancia actual
	 */
	public static int getInstanceId() {
		if (ConfigFile.instanceId == null) {
			// An unparsable or out-of-range value silently becomes the default after an error log
			// entry. Instances that share a file without this key all get the same identifier.
			ConfigFile.instanceId = getIntValue(INSTANCE_ID, 
					DEFAULT_INSTANCE_ID);
		}
		return ConfigFile.instanceId;
	}
	
	/**
	 * Obtiene la URL del servidor de MongoDB
	 *
	 * @return String con la URL de MongoDB
	 */
	public static String getMongoDBUrl() {
		if (ConfigFile.mongoDBUrl == null) {
			ConfigFile.mongoDBUrl = getStringValue(MONGODB_URL, 
					DEFAULT_MONGODB_URL);
		}
		return ConfigFile.mongoDBUrl;
	}

	/**
	 * Obtiene el puerto del servidor de MongoDB
	 *
	 * @return Integer con el puerto de MongoDB
	 */
	public static int getMongoDBPort() {
		// Parsed as int with the same fallback rules as getIntValue, but not checked against the
		// valid port range.
		if (ConfigFile.mongoDBPort == null) {
			ConfigFile.mongoDBPort = getIntValue(MONGODB_PORT, 
					DEFAULT_MONGODB_PORT);
		}
		return ConfigFile.mongoDBPort;
	}
	
	/**
	 * Obtiene el tiempo de periodo de guardado del ECM
	 *
	 * @return int Tiempo en milisegundos
	 */
	public static int getWriteDelay() {
		// Milliseconds. Zero or negative values are passed through unchanged to whatever schedules
		// the writes.
		if (ConfigFile.writeDelay == null) {
			ConfigFile.writeDelay = getIntValue(WRITE_DELAY, 
					DEFAULT_WRITE_DELAY);
		}
		return ConfigFile.writeDelay;
	}

	/**
	 * Obtiene el tiempo de periodo de sincronización
	 *
	 * @return int Tiempo en milisegundos
	 */
	public static int getSyncDelay() {
		// Milliseconds, with the same lack of a lower bound as getWriteDelay.
		if (ConfigFile.syncDelay == null) {
			ConfigFile.syncDelay = getIntValue(SYNC_DELAY, 
					DEFAULT_SYNC_DELAY);
		}
		return ConfigFile.syncDelay;
	}

	/**
	 * Obtiene la configuración de las opciones de la base de datos ecm
	 *
	 * @return Cadena con las opciones de configuración de mongodb
	 */
	public static String getMongoDBOptions() {
		if (ConfigFile.mongoDBOptions == null) {
			// A missing key yields the default, and a present but empty key yields the empty
			// string. The two cases differ only in the warning that is logged.
			ConfigFile.mongoDBOptions = getStringValue(MONGODB_OPTIONS, DEFAULT_MONGODB_OPTIONS);
		}
		return ConfigFile.mongoDBOptions;
	}

	/**
	 * Indica si se debe o no almacenar el archivo en forma encriptada en el ECM
	 *
	 * @return boolean indicando si se almacena o no el archivo en forma 
	 * encriptada en el ECM
	 */
	public static Boolean isStoreEncryptedFile() {
		// The declared type is boxed, but the value is never null after this check, because
		// getBooleanValue always returns a primitive.
		if (ConfigFile.storeEncryptedFile == null) {
			ConfigFile.storeEncryptedFile = getBooleanValue(STORE_ENCRYPTED_FILE, 
					DEFAULT_STORE_ENCRYPTED_FILE);
		}
		return ConfigFile.storeEncryptedFile;
	}

	/**
	 * Obtiene la llave que se utiliza para encriptar un archivo
	 *
	 * @return String con la llave utilizada para encriptar un archivo
	 */
	public static String getEncryptedFileSecret() {
		// Unlike the other getters, this value is not cached, so it always reflects the latest
		// successful load. A missing key is not logged.
		return getProperties().getProperty(ENCRYPTED_FILE_SECRET, "");
	}

	/**
	 * Obtiene la contraseña del usuario global forest: la que recibe cuando se crea y con la
	 * que el ECM inicia sesión. Como la llave de encriptación, no se guarda ni se registra.
	 *
	 * @return String con la contraseña del usuario forest
	 */
	public static String getForestPassword() {
		return getProperties().getProperty(FOREST_PASSWORD, DEFAULT_FOREST_PASSWORD);
	}

	/**
	 * Obtiene la contraseña del usuario admin con la que el ECM inicia sesión
	 *
	 * @return String con la contraseña del usuario admin
	 */
	public static String getAdminPassword() {
		return getProperties().getProperty(ADMIN_PASSWORD, DEFAULT_ADMIN_PASSWORD);
	}

	/**
	 * Obtiene la ruta del disco en donde se almacenan archivos temporales 
	 * para la indexación en el ECM
	 *
	 * @return String ruta del disco en donde se almacenan archivos temporales
	 */
	public static String getTemporalFilesFolder() {
		if (ConfigFile.temporalFilesFolder == null) {
			// The default folder was resolved from user.home at class initialisation, like
			// RUTA_CONFIG_FILE. The folder is not created or checked here.
			ConfigFile.temporalFilesFolder = 
					getStringValue(TEMPORAL_FILES_FOLDER, DEFAULT_TEMPORAL_FILES_FOLDER);
		}
		return ConfigFile.temporalFilesFolder;
	}
}
