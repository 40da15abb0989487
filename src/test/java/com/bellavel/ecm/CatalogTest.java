/*
 * Checks RepositoryManager as the catalog of repositories. Before each test a new manager is
 * pointed at the admin repository path and logged in as forest, and after each test its resources
 * are closed. The tests create repositories and then check their initial structure through a
 * ContainerManager, their lookup and update, which of them may be removed, and which ones a user
 * belongs to.
 */
package com.bellavel.ecm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellavel.ecm.exception.RepositoryException;
import com.bellavel.ecm.repository.ERepositoryLanguage;
import com.bellavel.ecm.repository.RepositoryDef;
import com.bellavel.ecm.repository.RepositoryManager;
import com.bellavel.ecm.security.SecurityManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The repository catalog.
 */
class CatalogTest {

    private RepositoryManager catalog;

    @BeforeEach
    void connect() throws Exception {
        StandIn.library();
        catalog = new RepositoryManager();
        catalog.setAdminRepoPath("admin");
        catalog.connectToAdminRepository("forest", "forest");
    }

    @AfterEach
    void close() {
        catalog.closeResources();
    }

    @Test
    void createdRepositoryHasItsStructureAndIsListedFoundAndUpdated() throws Exception {
        // The second argument is the key later given to getRepository and StandIn.forest; the
        // first is the name that getRepository and getAllRepositories report.
        catalog.createRepository("Catalogo", "catalogo", "primera", ERepositoryLanguage.SPANISH);

        ContainerManager manager = StandIn.forest("catalogo");
        try {
            // A freshly created repository already has a LuceneFullText index definition, a root
            // whose displayName equals the repository name, an nt:folder /Catalogo named after it,
            // and the mix:mpEncryptable type.
            assertTrue(manager.getCurrentSession().nodeExists("/oak:index/LuceneFullText"));
            assertEquals("nt:folder", manager.retrieveDataNodeByPath("/Catalogo").getNodeType());
            assertEquals("Catalogo", manager.retrieveDataNodeByPath("/").getProperties().get("displayName"));
            assertTrue(manager.verifyType("mix:mpEncryptable", "mix:mpEncryptable"));
        } finally {
            manager.closeResources();
        }

        RepositoryDef def = catalog.getRepository("catalogo");
        assertEquals("Catalogo", def.getName());
        assertEquals(ERepositoryLanguage.SPANISH, def.getLanguage());
        assertTrue(names(catalog.getAllRepositories()).contains("Catalogo"));
        // An unknown key yields null instead of an exception.
        assertNull(catalog.getRepository("ninguno"));

        def.setDescription("segunda");
        catalog.updateRepository(def);
        // Read back through a new getRepository lookup, not through def itself.
        assertEquals("segunda", catalog.getRepository("catalogo").getDescription());
    }

    @Test
    void onlyARepositoryWithoutNodeTypesIsRemoved() {
        catalog.createRepository("Vacio", "vacio", "", ERepositoryLanguage.ENGLISH);
        catalog.createRepository("ConTipos", "contipos", "", ERepositoryLanguage.SPANISH);
        ContainerManager manager = StandIn.forest("contipos");
        try {
            // Registering one CND type gives contipos a node type of its own, which is what makes
            // its removal fail below.
            manager.loadCNDinRepository("[carpeta] > nt:folder");
        } finally {
            manager.closeResources();
        }

        catalog.removeRepository(catalog.getRepository("vacio"));
        assertNull(catalog.getRepository("vacio"));
        // Removing the repository with a registered type throws error 40, while the empty one is
        // gone afterwards.
        RepositoryException error = assertThrows(RepositoryException.class,
                () -> catalog.removeRepository(catalog.getRepository("contipos")));
        assertEquals(40, error.getNumber());
    }

    @Test
    void userRepositoriesAreThoseWhereTheUserExists() {
        catalog.createRepository("Personal", "personal", "", ERepositoryLanguage.SPANISH);
        SecurityManager security = new SecurityManager();
        security.initializeRepository("forest", "forest", "personal");
        try {
            security.registerUser(StandIn.user("ana", "ana-pass"));
        } finally {
            security.closeResources();
        }

        // ana is found only in Personal, and a lookup for admin returns an empty list.
        assertEquals(List.of("Personal"), names(catalog.getUserRepositories("ana")));
        assertTrue(catalog.getUserRepositories("admin").isEmpty());
    }

    private static List<String> names(List<RepositoryDef> repositories) {
        return repositories.stream().map(RepositoryDef::getName).collect(Collectors.toList());
    }
}
