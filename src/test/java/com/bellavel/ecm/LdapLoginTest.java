/*
 * Signs a directory user into one repository and shows that a different password is refused.
 * SecurityManager must then list that user among the local users, with full name and group copied.
 * RepositoryManager's admin catalog must offer another directory user both repositories created
 * here. The local accounts admin and forest still sign in alongside directory users.
 */
package com.bellavel.ecm;

import static com.bellavel.ecm.DocumentsTest.assertError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellavel.ecm.repository.RepositoryDef;
import com.bellavel.ecm.repository.RepositoryManager;
import com.bellavel.ecm.security.SecurityManager;
import com.bellavel.ecm.security.model.ECMUser;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * LDAP sign-in, in a JVM whose settings turn ldap.enable on; the directory is the
 * stand-in's, with the entries of stubs/ldap.ldif.
 */
class LdapLoginTest {

    @Test
    void directoryUsersSignInAndAreSyncedWhileLocalUsersStillLogIn() throws Exception {
        StandIn.createRepository("Directorio", "directorio");
        StandIn.createRepository("Otro", "otro");

        ContainerManager manager = new ContainerManager();
        manager.initializeRepository("jperez", "jperez-pass", "directorio");
        assertEquals("jperez", manager.getCurrentSession().getUserID());
        manager.closeResources();
        // The same directory user with a different password must fail with error 18.
        assertError(18, () -> new ContainerManager().initializeRepository("jperez", "otra", "directorio"));

        ContainerManager admin = new ContainerManager();
        // admin only has to sign in successfully; the session is closed straight away.
        admin.initializeRepository("admin", "admin", "directorio");
        admin.closeResources();
        SecurityManager security = new SecurityManager();
        security.initializeRepository("forest", "forest", "directorio");
        try {
            assertTrue(security.isLdapAuthenticationEnabled());
            // listUsers(null, null) is searched by user name, and get() fails the test if jperez
            // was never copied into the local user list.
            ECMUser synced = security.listUsers(null, null).stream()
                    .filter(u -> u.getUserName().equals("jperez")).findFirst().get();
            assertEquals("Juan Perez", synced.getFullName());
            assertEquals(List.of("archivistas"), security.getUserGroups("jperez"));
        } finally {
            security.closeResources();
        }

        RepositoryManager catalog = new RepositoryManager();
        catalog.setAdminRepoPath("admin");
        catalog.connectToAdminRepository("forest", "forest");
        try {
            // mlopez never signs in during this test, yet must be offered both repositories,
            // listed as Directorio then Otro.
            List<String> names = catalog.getUserRepositories("mlopez").stream().map(RepositoryDef::getName)
                    .collect(Collectors.toList());
            assertEquals(List.of("Directorio", "Otro"), names);
        } finally {
            catalog.closeResources();
        }
    }
}
