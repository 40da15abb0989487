package standin;

import com.bellavel.ecm.config.ConfigFile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.NoSuchCommandException;

import io.netty.channel.Channel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Stand-in hosts for the library, all on this machine, configured by ~/ecm.properties:
 * <ul>
 * <li>MongoDB: an in-memory mongo-java-server at mongo.host:mongo.port;</li>
 * <li>LDAP: UnboundID's in-memory directory at ldap.host:ldap.port, bind DN and password from the
 * settings, entries from stubs/ldap.ldif;</li>
 * <li>OAuth2 check_token: a small HTTP server at oauth2.url that checks the client's Basic
 * credentials and answers for the tokens listed in stubs/oauth2-tokens.properties.</li>
 * </ul>
 * None of them is the real server; they hold no data across restarts.
 */
public final class StandInHosts {

    private static final String LDIF_FILE = "stubs/ldap.ldif";
    private static final String TOKENS_FILE = "stubs/oauth2-tokens.properties";

    private StandInHosts() {
    }

    public static void main(String[] args) throws Exception {
        ConsoleAppender console = new ConsoleAppender(new PatternLayout("%d [%p|%c{1}] %m%n"));
        console.setThreshold(Level.ERROR);
        Logger.getRootLogger().addAppender(console);
        ConfigFile.loadProperties();
        start();
        System.out.println("Stand-in hosts started");
        Thread.currentThread().join();
    }

    /**
     * Starts the three stand-ins with the settings already loaded by ConfigFile.
     */
    public static void start() throws Exception {
        MongoServer mongo = new MongoServer(new AdminDatabaseBackend());
        mongo.bind(ConfigFile.getMongoDBUrl(), ConfigFile.getMongoDBPort());

        InMemoryDirectoryServerConfig ldapConfig = new InMemoryDirectoryServerConfig(ConfigFile.getLdapBaseDN());
        ldapConfig.addAdditionalBindCredentials(ConfigFile.getLdapBindDN(), ConfigFile.getLdapBindPassword());
        ldapConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName(ConfigFile.getLdapHost()), Integer.parseInt(ConfigFile.getLdapPort()), null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(ldapConfig);
        ldap.importFromLDIF(true, LDIF_FILE);
        ldap.startListening();

        URI oauth2 = URI.create(ConfigFile.getOauth2Url());
        HttpServer checkToken = HttpServer.create(new InetSocketAddress(oauth2.getHost(), oauth2.getPort()), 0);
        checkToken.createContext(oauth2.getPath(), StandInHosts::checkToken);
        checkToken.start();
    }

    /**
     * Answers 200 with the token's user for a token listed in the tokens file, 400 otherwise, and
     * 401 when the client's Basic credentials are not the configured ones.
     */
    private static void checkToken(HttpExchange exchange) throws IOException {
        String client = ConfigFile.getOauth2ClientId() + ":" + ConfigFile.getOauth2ClientSecret();
        String expected = "Basic " + Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.UTF_8));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = null;
        for (String field : body.split("&")) {
            if (field.startsWith("token=")) {
                token = URLDecoder.decode(field.substring("token=".length()), StandardCharsets.UTF_8);
            }
        }
        Properties tokens = new Properties();
        try (InputStream in = new FileInputStream(TOKENS_FILE)) {
            tokens.load(in);
        }
        int status;
        String answer;
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = "{\"error\":\"unauthorized\"}";
        } else if (token != null && tokens.containsKey(token)) {
            status = 200;
            answer = "{\"active\":true,\"user_name\":\"" + tokens.getProperty(token) + "\"}";
        } else {
            status = 400;
            answer = "{\"error\":\"invalid_token\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The library keeps its admin repository in the database "admin", which mongo-java-server
     * reserves for server commands: a command it refuses there is handed to that database like any
     * other.
     */
    private static final class AdminDatabaseBackend extends MemoryBackend {

        @Override
        public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
            try {
                return super.handleCommand(channel, databaseName, command, query);
            } catch (NoSuchCommandException ex) {
                return resolveDatabase(databaseName).handleCommand(channel, command, query, this::resolveDatabase, oplog);
            }
        }
    }
}
