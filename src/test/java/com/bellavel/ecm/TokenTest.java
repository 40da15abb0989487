package com.bellavel.ecm;

import static com.bellavel.ecm.DocumentsTest.assertError;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bellavel.ecm.node.MPDataNode;
import com.bellavel.ecm.security.SecurityManager;
import com.bellavel.ecm.security.model.ECMUser;

import org.junit.jupiter.api.Test;

/**
 * Job 27: token sign-in through the OAuth2 stand-in, whose tokens are in
 * stubs/oauth2-tokens.properties.
 */
class TokenTest {

    @Test
    void listedTokenOfARepositoryUserOpensItsSession() throws Exception {
        StandIn.createRepository("Tokens", "tokens");
        ContainerManager forest = StandIn.forest("tokens");
        MPDataNode folder = MPDataNode.createDataNode("Compartida", forest.retrieveNodeType("nt:folder"));
        folder.setParent("/Tokens");
        forest.persistDataNode(folder, null);
        forest.closeResources();
        SecurityManager security = new SecurityManager();
        security.initializeRepository("forest", "forest", "tokens");
        ECMUser user = new ECMUser();
        user.setUserName("usuario_demo");
        user.setFullName("Usuario de ejemplo");
        user.setPassword("<password>");
        security.registerUser(user);
        security.assignPrivileges("/Tokens/Compartida", "usuario_demo", "jcr:read");
        security.closeResources();

        ContainerManager manager = new ContainerManager();
        manager.initializeMongoRepository("token-usuario-demo", "tokens");
        try {
            assertEquals("usuario_demo", manager.getCurrentSession().getUserID());
            assertEquals("Compartida", manager.retrieveDataNodeByPath("/Tokens/Compartida").getName());
        } finally {
            manager.closeResources();
        }

        assertError(18, () -> new ContainerManager().initializeMongoRepository("token-inventado", "tokens"));
        assertError(18, () -> new ContainerManager().initializeMongoRepository("token-sin-usuario", "tokens"));
        ContainerManager password = new ContainerManager();
        password.initializeRepository("usuario_demo", "<password>", "tokens");
        password.closeResources();
    }
}
