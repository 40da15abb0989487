/*
 * Checks that a session opened as forest on an existing repository can see the internal node
 * types, and that a wrong password is refused with error number 18. Both tests use the repository
 * with base path "sesiones", which is created once for the class through StandIn.
 */
package com.bellavel.ecm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellavel.ecm.exception.RepositoryException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Opening and closing a repository session.
 */
class SessionTest {

    /**
     * Runs once before both tests, so they share one repository. JUnit needs the method to be
     * static here.
     */
    @BeforeAll
    static void repository() throws Exception {
        StandIn.createRepository("Sesiones", "sesiones");
    }

    @Test
    void forestSessionSeesTheInternalTypes() {
        ContainerManager manager = StandIn.forest("sesiones");
        try {
            assertTrue(manager.verifyType("mix:withHash", "mix:withHash"));
            assertTrue(manager.verifyType("cmis:document", "nt:file"));
        } finally {
            // Runs in finally so the session is released even when an assertion fails.
            manager.closeResources();
        }
    }

    @Test
    void wrongPasswordIsRefusedWith18() {
        ContainerManager manager = new ContainerManager();
        RepositoryException error = assertThrows(RepositoryException.class,
                () -> manager.initializeRepository("forest", "otra", "sesiones"));
        // The test checks only the error number carried by the exception, not its message.
        assertEquals(18, error.getNumber());
    }
}
