/*
 * Runs its three tests in fixed order on an empty store. It loads the settings, then checks that
 * start-up creates the forest user and the mp:repositorio type only once and that destroyStores
 * drops the admin node store. Last, it checks that the catalog program restores the mandatory
 * idioma property. Each step depends on the one before: the second test needs the settings loaded
 * by the first, and the third logs in to the admin repository, so it needs the stores that the
 * second test initialized. The helpers log in to the admin repository as forest and read the
 * forest user's jcr:created value.
 */
package com.bellavel.ecm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellavel.ecm.config.ConfigFile;
import com.bellavel.ecm.repository.RepositoryManager;
import com.bellavel.ecm.store.DocumentStoreManager;

import java.util.Arrays;
import java.util.HashMap;

import javax.jcr.SimpleCredentials;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.nodetype.NodeTypeTemplate;
import javax.jcr.nodetype.PropertyDefinitionTemplate;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.oak.jcr.repository.RepositoryImpl;
import org.apache.jackrabbit.oak.plugins.document.DocumentNodeStore;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Settings, start-up and shut-down on an empty store, the catalog set-up program.
 * Runs first in its JVM, so the stand-in store is still empty.
 */
@Order(1)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartupTest {

    @Test
    @Order(1)
    void settingsComeFromTheFileWithDefaultsForMissingKeys() throws Exception {
        // loadProperties must report true, and the two values read afterwards must match what the
        // test expects.
        assertTrue(ConfigFile.loadProperties());
        assertEquals(27117, ConfigFile.getMongoDBPort());
        assertEquals(180, ConfigFile.getTextExtractionTimeout());
    }

    @Test
    @Order(2)
    void startUpCreatesForestAndTheCatalogTypeOnceAndShutDownClosesAll() throws Exception {
        StandIn.hosts();
        DocumentStoreManager.initializeAllRepositories();
        // The creation date identifies the forest user node that the first start-up made.
        String created = forestCreated();

        DocumentStoreManager.initializeAllRepositories();
        // A second initialization must leave the forest user alone: the same jcr:created value
        // shows that the node was not created again.
        assertEquals(created, forestCreated());

        DocumentNodeStore store = DocumentStoreManager.getNodeStore("admin");
        DocumentStoreManager.destroyStores();
        // After destroyStores the admin store is a different object, so the earlier store was not
        // kept.
        assertNotSame(store, DocumentStoreManager.getNodeStore("admin"));
    }

    @Test
    @Order(3)
    void catalogProgramEndsWithoutErrorAndLeavesTheTypeRegistered() throws Exception {
        // A catalog type from before the language property: the program adds it as mandatory.
        NodeTypeManager types = adminSession().getWorkspace().getNodeTypeManager();
        // Builds an editable template from the type as it is now registered.
        NodeTypeTemplate older = types.createNodeTypeTemplate(types.getNodeType("mp:repositorio"));
        older.getPropertyDefinitionTemplates().removeIf(p -> ((PropertyDefinitionTemplate) p).getName().equals("idioma"));
        // The true flag lets the JCR call replace the existing registration instead of failing
        // because the type already exists.
        types.registerNodeType(older, true);

        // Runs the catalog program with no arguments; the test fails if it throws.
        RepositoryManager.main(new String[0]);
        // Reads the types again through a new session after the program has run.
        types = adminSession().getWorkspace().getNodeTypeManager();
        assertTrue(types.hasNodeType("mp:repositorio"));
        assertTrue(Arrays.stream(types.getNodeType("mp:repositorio").getPropertyDefinitions())
                .anyMatch(p -> p.getName().equals("idioma") && p.isMandatory()));
    }

    /**
     * The forest user's creation date, or fails when start-up did not create it.
     */
    private static String forestCreated() throws Exception {
        JackrabbitSession session = adminSession();
        try {
            Authorizable forest = session.getUserManager().getAuthorizable("forest");
            assertNotNull(forest);
            assertTrue(session.getWorkspace().getNodeTypeManager().hasNodeType("mp:repositorio"));
            // Returns the forest user node's jcr:created value as a string, so two calls can be
            // compared.
            return session.getNode(forest.getPath()).getProperty("jcr:created").getString();
        } finally {
            // Logs out in finally so a failed assertion does not leave the session open.
            session.logout();
        }
    }

    private static JackrabbitSession adminSession() throws Exception {
        // Logs in through Oak's RepositoryImpl with an empty attribute map. The cast to
        // JackrabbitSession gives access to the user manager.
        RepositoryImpl repository = (RepositoryImpl) DocumentStoreManager.getRepository("admin");
        return (JackrabbitSession) repository.login(new SimpleCredentials("forest", "forest".toCharArray()), null,
                new HashMap<>());
    }
}
