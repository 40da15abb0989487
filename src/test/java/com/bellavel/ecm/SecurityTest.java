/*
 * Drives SecurityManager as forest against one repository whose folder tree under /Seguridad is
 * built once in @BeforeAll. Each test registers its own users with the password convention name
 * plus "-pass", so session() and security() can sign in as them. Outcomes are checked either
 * through forest's listing calls or by opening a session as that user and trying reads and writes.
 * Refused operations are matched by numeric code through DocumentsTest.assertError.
 */
package com.bellavel.ecm;

import static com.bellavel.ecm.DocumentsTest.assertError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellavel.ecm.node.MPDataNode;
import com.bellavel.ecm.security.SecurityManager;
import com.bellavel.ecm.security.model.ECMUser;
import com.bellavel.ecm.security.model.VisibleTreeInfo;
import com.bellavel.ecm.store.DocumentStoreManager;

import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.security.AccessControlEntry;
import javax.jcr.security.AccessControlList;
import javax.jcr.security.AccessControlPolicy;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Users, groups, privileges, modules and the visible tree, through SecurityManager, and the
 * permission correction of start-up.
 */
class SecurityTest {

    private static final String REPO = "seguridad";

    private static SecurityManager forest;

    @BeforeAll
    static void repository() throws Exception {
        StandIn.createRepository("Seguridad", REPO);
        forest = security("forest", "forest");
        ContainerManager manager = StandIn.forest(REPO);
        try {
            // Parents come before children in this array because each folder is persisted under a
            // parent that must already exist; for example, "Publica/Sub/Hoja" becomes node Hoja
            // under /Seguridad/Publica/Sub.
            for (String folder : new String[] { "Publica", "Privada", "Publica/Sub", "Publica/Sub/Hoja" }) {
                MPDataNode node = MPDataNode.createDataNode(folder.substring(folder.lastIndexOf('/') + 1),
                        manager.retrieveNodeType("nt:folder"));
                node.setParent(folder.contains("/") ? "/Seguridad/" + folder.substring(0, folder.lastIndexOf('/')) : "/Seguridad");
                manager.persistDataNode(node, null);
            }
        } finally {
            manager.closeResources();
        }
    }

    @AfterAll
    static void close() {
        forest.closeResources();
    }

    /**
     * Opens a SecurityManager as the given user on REPO; the caller must close it.
     */
    private static SecurityManager security(String user, String password) {
        SecurityManager security = new SecurityManager();
        security.initializeRepository(user, password, REPO);
        return security;
    }

    /**
     * Registers a user through forest with the password that session() and security() expect.
     */
    private static void user(String name) {
        forest.registerUser(StandIn.user(name, name + "-pass"));
    }

    private static ContainerManager session(String user) {
        ContainerManager manager = new ContainerManager();
        manager.initializeRepository(user, user + "-pass", REPO);
        return manager;
    }

    private static List<String> names(List<ECMUser> users) {
        return users.stream().map(ECMUser::getUserName).collect(Collectors.toList());
    }

    @Test
    void usersAreRegisteredUpdatedAndRemoved() {
        user("luis");
        ECMUser luis = new ECMUser();
        luis.setUserName("luis");
        luis.setFullName("Luis Perez");
        forest.updateUser(luis);
        List<ECMUser> users = forest.listUsers(null, null);
        assertEquals("Luis Perez", users.stream().filter(u -> u.getUserName().equals("luis")).findFirst().get().getFullName());
        // forest itself is not among the users listUsers returns.
        assertFalse(names(users).contains("forest"));

        forest.changeUserPassword("luis", "nueva");
        ContainerManager manager = new ContainerManager();
        manager.initializeRepository("luis", "nueva", REPO);
        manager.closeResources();
        // After changeUserPassword the old password fails with 18.
        assertError(18, () -> new ContainerManager().initializeRepository("luis", "luis-pass", REPO));

        forest.createGroup("lectores");
        forest.addUserToGroup("lectores", "luis");
        assertEquals(List.of("lectores"), forest.getUserGroups("luis"));
        forest.removeUser("luis");
        assertFalse(names(forest.listUsers(null, null)).contains("luis"));
    }

    @Test
    void userRulesRefuseGlobalUsersOneselfUnknownUsersAndMissingModules() {
        // Changing forest's own password, removing admin, and granting a module to forest all give
        // 22.
        assertError(22, () -> forest.changeUserPassword("forest", "x"));
        assertError(22, () -> forest.removeUser("admin"));
        assertError(22, () -> forest.assignPrivilegeOnModule("users", "forest"));
        ECMUser ghost = StandIn.user("fantasma", "x");
        // An unknown user gives 51 for both update and password change.
        assertError(51, () -> forest.updateUser(ghost));
        assertError(51, () -> forest.changeUserPassword("fantasma", "x"));

        user("sinmodulo");
        SecurityManager plain = security("sinmodulo", "sinmodulo-pass");
        try {
            // Holding no module, sinmodulo can neither register users nor create groups; both
            // calls give 1.
            assertError(1, () -> plain.registerUser(ghost));
            assertError(1, () -> plain.createGroup("grupoNuevo"));
        } finally {
            plain.closeResources();
        }
        forest.assignPrivilegeOnModule("users", "sinmodulo");
        // A new session is opened after the grant; even with the users module, sinmodulo removing
        // itself still gives 22.
        SecurityManager admin = security("sinmodulo", "sinmodulo-pass");
        try {
            assertError(22, () -> admin.removeUser("sinmodulo"));
        } finally {
            admin.closeResources();
        }
    }

    @Test
    void groupMembersAreSetAndKeepReadOnTheGroup() throws Exception {
        user("eva");
        user("raul");
        forest.createGroup("auditores");
        forest.addUserToGroup("auditores", "eva");
        ContainerManager manager = StandIn.forest(REPO);
        // The group's node path comes from the JCR UserManager, so the members' read right on that
        // node can be checked.
        String groupPath = manager.getCurrentSession().getUserManager().getAuthorizable("auditores").getPath();
        manager.closeResources();
        assertTrue(forest.listPrincipalPermissionsInPath("eva", groupPath).contains("jcr:read"));

        // updateGroupUsers replaces the member list: eva is dropped and loses jcr:read on the
        // group node, while raul gains it.
        forest.updateGroupUsers("auditores", List.of("raul"));
        // An unknown group or any unknown member gives 51; raul remains the only member
        // afterwards, as the next assertion confirms.
        assertError(51, () -> forest.updateGroupUsers("fantasmas", List.of("raul")));
        assertError(51, () -> forest.updateGroupUsers("auditores", List.of("raul", "fantasma")));
        assertEquals(List.of("raul"), names(forest.listGroupMembers("auditores")));
        assertFalse(forest.listPrincipalPermissionsInPath("eva", groupPath).contains("jcr:read"));
        assertTrue(forest.listPrincipalPermissionsInPath("raul", groupPath).contains("jcr:read"));

        assertTrue(forest.listGroups(null, null).contains("auditores"));
        forest.removeGroup("auditores");
        assertFalse(forest.listGroups(null, null).contains("auditores"));
    }

    @Test
    void privilegesOnPathsDecideWhatAUserReadsAndWrites() throws Exception {
        user("lector");
        // Only Publica is granted, so reading Privada as lector fails with 7.
        forest.assignPrivileges("/Seguridad/Publica", "lector", "jcr:read");
        ContainerManager reader = session("lector");
        try {
            assertEquals("Publica", reader.retrieveDataNodeByPath("/Seguridad/Publica").getName());
            assertError(7, () -> reader.retrieveDataNodeByPath("/Seguridad/Privada"));
        } finally {
            reader.closeResources();
        }
        assertEquals(List.of("jcr:read"), forest.listPrincipalPermissionsInPath("lector", "/Seguridad/Publica"));
        assertError(51, () -> forest.listPrincipalPermissionsInPath("fantasma", "/Seguridad/Publica"));
        assertEquals(List.of("/Seguridad/Publica"), forest.listPrincipalAuthorizedPaths("lector"));
        assertTrue(forest.listNodePrivileges("/Seguridad/Publica").contains("jcr:read"));
        assertError(7, () -> forest.listNodePrivileges("/Seguridad/Ninguna"));

        forest.revokePrivileges("/Seguridad/Publica/Sub", "lector", "jcr:read");
        // A new session is opened after the revoke; Sub becomes unreadable while Publica above it
        // stays readable.
        ContainerManager after = session("lector");
        try {
            assertError(7, () -> after.retrieveDataNodeByPath("/Seguridad/Publica/Sub"));
            assertEquals("Publica", after.retrieveDataNodeByPath("/Seguridad/Publica").getName());
        } finally {
            after.closeResources();
        }

        user("escritor");
        forest.assignPrivileges("/Seguridad/Privada", "escritor", "jcr:all");
        ContainerManager writer = session("escritor");
        try {
            StandIn.file(writer, "/Seguridad/Privada", "nota.txt", "cmis:document", "nota");
            // A newly stored file reports node version "1".
            assertEquals("1", writer.retrieveDataNodeByPath("/Seguridad/Privada/nota.txt").getNodeVersion());
        } finally {
            writer.closeResources();
        }
        forest.revokePrivileges("/Seguridad/Privada", "escritor", "jcr:all");
        // After jcr:all is revoked, escritor still lists jcr:read and jcr:write on Privada.
        assertEquals(List.of("jcr:read", "jcr:write"), forest.listPrincipalPermissionsInPath("escritor", "/Seguridad/Privada"));
    }

    @Test
    void modulesAreGrantedToUsersAndThroughGroupsAndRevoked() {
        user("gestor");
        forest.assignPrivilegeOnModule("users", "gestor");
        forest.assignPrivilegeOnModule("nodeTypes", "gestor");
        // Modules are listed in the order they were granted.
        assertEquals(List.of("users", "nodeTypes"), forest.listPrincipalAuthorizedModules("gestor"));
        SecurityManager manager = security("gestor", "gestor-pass");
        try {
            manager.registerUser(StandIn.user("creadoPorGestor", "x"));
        } finally {
            manager.closeResources();
        }
        ContainerManager types = session("gestor");
        try {
            // With the nodeTypes module, gestor can register a node type through ContainerManager.
            types.loadNodeDataType(DocumentsTest.type("permiso", false, "vigencia", null));
        } finally {
            types.closeResources();
        }

        forest.revokePrivilegeOnModule("users", "gestor");
        assertEquals(List.of("nodeTypes"), forest.listPrincipalAuthorizedModules("gestor"));
        SecurityManager revoked = security("gestor", "gestor-pass");
        try {
            // After users is revoked, a new session as gestor is refused registerUser with 1.
            assertError(1, () -> revoked.registerUser(StandIn.user("otro", "x")));
        } finally {
            revoked.closeResources();
        }

        user("miembro");
        forest.createGroup("gestores");
        // The groups module is granted to the group rather than the user, and miembro gains it
        // through membership.
        forest.assignPrivilegeOnModule("groups", "gestores");
        forest.addUserToGroup("gestores", "miembro");
        SecurityManager member = security("miembro", "miembro-pass");
        try {
            member.createGroup("creadoPorMiembro");
            assertTrue(member.listGroups(null, null).contains("creadoPorMiembro"));
        } finally {
            member.closeResources();
        }
    }

    @Test
    void visibleTreeListsTheHighestReadableFoldersAndFiles() throws Exception {
        // forest's visible tree includes the /Seguridad folder.
        assertTrue(forest.getVisibleTreeInfo().getFolders().contains("/Seguridad"));

        user("visor");
        forest.assignPrivileges("/Seguridad/Publica/Sub", "visor", "jcr:read");
        forest.assignPrivileges("/Seguridad/Publica/Sub/Hoja", "visor", "jcr:read");
        SecurityManager viewer = security("visor", "visor-pass");
        try {
            VisibleTreeInfo tree = viewer.getVisibleTreeInfo();
            // Only the highest readable folder is listed; Hoja is readable too, but it lies under
            // Sub, which is already listed.
            assertEquals(List.of("/Seguridad/Publica/Sub"), tree.getFolders());
            assertTrue(tree.getOtherFiles().isEmpty());
        } finally {
            viewer.closeResources();
        }
    }

    @Test
    void startUpTakesVersionManagementEntriesOffTheFolders() throws Exception {
        user("versionador");
        forest.assignPrivileges("/Seguridad/Privada", "versionador", "jcr:read", "jcr:versionManagement");
        // Runs the start-up pass over all repositories, including this one, after versionador
        // received jcr:versionManagement on Privada.
        DocumentStoreManager.initializeAllRepositories();

        ContainerManager manager = StandIn.forest(REPO);
        try {
            // Gathers the privilege names of every entry for versionador across all policies on
            // the folder.
            List<String> privileges = new java.util.ArrayList<>();
            for (AccessControlPolicy policy : manager.getCurrentSession().getAccessControlManager().getPolicies("/Seguridad/Privada")) {
                for (AccessControlEntry entry : ((AccessControlList) policy).getAccessControlEntries()) {
                    if (entry.getPrincipal().getName().equals("versionador")) {
                        List.of(entry.getPrivileges()).forEach(p -> privileges.add(p.getName()));
                    }
                }
            }
            // Only jcr:read remains, so start-up took jcr:versionManagement off the folder's
            // entry.
            assertEquals(List.of("jcr:read"), privileges);
        } finally {
            manager.closeResources();
        }
    }
}
