/*
 * Sets up the repository "tokens" with a folder Compartida and registers usuario_demo with read
 * access to it. It then checks that a listed token opens a session as that user that can read the
 * folder, that two other tokens are refused with error 18, and that the same user can still sign
 * in with a password. Tokens are checked by the OAuth2 check_token server in StandInHosts, which
 * answers from the tokens properties file.
 */
package com.bellavel.ecm;

import static com.bellavel.ecm.DocumentsTest.assertError;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bellavel.ecm.node.MPDataNode;
import com.bellavel.ecm.security.SecurityManager;

import org.junit.jupiter.api.Test;

/**
 * Token sign-in through the OAuth2 stand-in, whose tokens are in
 * stubs/oauth2-tokens.properties.
 */
class TokenTest {

    @Test
    void listedTokenOfARepositoryUserOpensItsSession() throws Exception {
        StandIn.createRepository("Tokens", "tokens");
        ContainerManager forest = StandIn.forest("tokens");
        MPDataNode folder = MPDataNode.createDataNode("Compartida", forest.retrieveNodeType("nt:folder"));
        folder.setParent("/Tokens");
        // A folder has no upload, so null is passed instead of a file name.
        forest.persistDataNode(folder, null);
        // The forest session is closed before the security manager opens its own.
        forest.closeResources();
        SecurityManager security = new SecurityManager();
        security.initializeRepository("forest", "forest", "tokens");
        security.registerUser(StandIn.user("usuario_demo", "<password>"));
        // Grants jcr:read on the shared folder only; the read at the next path relies on it.
        security.assignPrivileges("/Tokens/Compartida", "usuario_demo", "jcr:read");
        security.closeResources();

        ContainerManager manager = new ContainerManager();
        // Signs in with a token instead of a user name and password; the user comes from the token
        // check.
        manager.initializeMongoRepository("token-usuario-demo", "tokens");
        try {
            assertEquals("usuario_demo", manager.getCurrentSession().getUserID());
            assertEquals("Compartida", manager.retrieveDataNodeByPath("/Tokens/Compartida").getName());
        } finally {
            manager.closeResources();
        }

        // Both tokens must be refused with error 18.
        assertError(18, () -> new ContainerManager().initializeMongoRepository("token-inventado", "tokens"));
        assertError(18, () -> new ContainerManager().initializeMongoRepository("token-sin-usuario", "tokens"));
        ContainerManager password = new ContainerManager();
        // Password sign-in for the same user still works alongside token sign-in.
        password.initializeRepository("usuario_demo", "<password>", "tokens");
        password.closeResources();
    }
}
