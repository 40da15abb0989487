/*
 * JAAS login module for Oak that handles only TokenCredentials. login posts the token to the
 * configured OAuth2 endpoint, takes user_name from the JSON reply and looks that ID up through the
 * user manager. It keeps the ID and its principals in two fields, which commit copies into the
 * subject and AuthInfo. The fields are the only state shared between login and commit, and
 * clearState empties them after each commit. For any other credential type login returns false, so
 * this module is ignored for that login.
 */
package com.bellavel.ecm.security;

import com.bellavel.ecm.config.ConfigFile;
import com.bellavel.ecm.logger.ECMLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;

import javax.jcr.Credentials;
import javax.jcr.RepositoryException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.api.security.authentication.token.TokenCredentials;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.oak.commons.json.JsonObject;
import org.apache.jackrabbit.oak.commons.json.JsopTokenizer;
import org.apache.jackrabbit.oak.spi.security.authentication.AbstractLoginModule;
import org.apache.jackrabbit.oak.spi.security.authentication.AuthInfoImpl;

/**
 * Modulo de login que valida un token OAuth2 (TokenCredentials) contra el servidor de autorizacion
 * (check_token). El usuario indicado por el servidor debe existir en el repositorio; la sesion es la
 * de ese usuario. Las demas credenciales no las atiende.
 */
public class OAuthLoginModule extends AbstractLoginModule {

    /**
     * Set by a successful login and cleared by clearState; commit uses it to tell success from an
     * ignored or failed login.
     */
    private String userId;

    private Set<? extends Principal> principals;

    @Override
    protected Set<Class> getSupportedCredentials() {
        // Tells AbstractLoginModule that only TokenCredentials are handled here.
        return Collections.<Class>singleton(TokenCredentials.class);
    }

    @Override
    public boolean login() throws LoginException {
        Credentials credentials = getCredentials();
        if (!(credentials instanceof TokenCredentials)) {
            // Returning false makes JAAS ignore this module rather than fail the login.
            return false;
        }
        // checkToken throws on any rejection, so past this line a user_name was returned.
        String tokenUser = checkToken(((TokenCredentials) credentials).getToken());
        try {
            Authorizable user = getUserManager().getAuthorizable(tokenUser);
            // An ID that resolves to a group fails like an unknown one.
            if (user == null || user.isGroup()) {
                throw new FailedLoginException("El usuario del token no existe en el repositorio: " + tokenUser);
            }
            userId = user.getID();
            principals = getPrincipals(userId);
            return true;
        } catch (RepositoryException ex) {
            // Only the message is kept; the RepositoryException itself is not attached.
            throw new LoginException(ex.getMessage());
        }
    }

    @Override
    public boolean commit() {
        // userId is null when login returned false or threw, so commit adds nothing and returns
        // false.
        if (userId == null) {
            clearState();
            return false;
        }
        // A read-only subject gets no principals or AuthInfo, yet commit still returns true.
        if (!subject.isReadOnly()) {
            subject.getPrincipals().addAll(principals);
            setAuthInfo(new AuthInfoImpl(userId, Collections.emptyMap(), principals), subject);
        }
        clearState();
        return true;
    }

    @Override
    protected void clearState() {
        // The base state is cleared first, then the two fields set by login.
        super.clearState();
        userId = null;
        principals = null;
    }

    /**
     * Envia el token al servidor con autenticacion basica del cliente.
     *
     * @return el user_name de la respuesta
     * @throws LoginException si el servidor no acepta el token
     */
    private static String checkToken(String token) throws LoginException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ConfigFile.getOauth2Url()).openConnection();
            // Joined as "clientId:secret" and sent Base64-encoded in UTF-8 as HTTP Basic
            // credentials.
            String client = ConfigFile.getOauth2ClientId() + ":" + ConfigFile.getOauth2ClientSecret();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.UTF_8)));
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                // The body is form-encoded, so a token "a b+c" is sent as "token=a+b%2Bc".
                out.write(("token=" + URLEncoder.encode(token, StandardCharsets.UTF_8.name())).getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, including another 2xx, is treated as a rejected token.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new FailedLoginException("Token rechazado por el servidor OAuth2: " + connection.getResponseCode());
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = IOUtils.toString(in, StandardCharsets.UTF_8);
            }
            // The properties map holds raw JSON values, so a string keeps its quotes, for example
            // "\"usuario_demo\"".
            String userName = JsonObject.fromJson(body, true).getProperties().get("user_name");
            if (userName == null) {
                throw new FailedLoginException("Respuesta OAuth2 sin user_name");
            }
            // decodeQuoted strips the quotes and escapes, so "\"usuario_demo\"" becomes
            // usuario_demo.
            return JsopTokenizer.decodeQuoted(userName);
        } catch (IOException ex) {
            ECMLogger.mainLogger.error("Error consultando el servidor OAuth2", ex);
            throw new LoginException(ex.getMessage());
        }
    }
}
