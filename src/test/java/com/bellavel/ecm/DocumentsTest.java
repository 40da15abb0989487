/*
 * Exercises ContainerManager on the folders and files of one repository, documentos, created once
 * for the class and used through a single static manager logged in as forest. Setup registers a
 * file type documento with an autor property, a folder type expediente with an asunto property and
 * a multiple relation of documento children, and a mixin clasificado with a nivel property based
 * on mix:referenceable. Because the repository and manager are shared, each test builds its own
 * subfolder of /Documentos, keeping its nodes apart from other tests whatever their order. Helpers
 * create nodes, upload and download content, and check expected error numbers.
 */
package com.bellavel.ecm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellavel.ecm.exception.RepositoryException;
import com.bellavel.ecm.node.ChildNodeProperty;
import com.bellavel.ecm.node.MPDataNode;
import com.bellavel.ecm.node.MPNodeType;
import com.bellavel.ecm.node.MPProperty;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Folders and files of one repository, as the user forest.
 */
class DocumentsTest {

    private static ContainerManager manager;

    @BeforeAll
    static void repository() throws Exception {
        StandIn.createRepository("Documentos", "documentos");
        manager = StandIn.forest("documentos");
        manager.loadNodeDataType(type("documento", true, "autor", null));
        // The child relation built here is named documentos, from the child type plus "s", and
        // holds documento nodes.
        manager.loadNodeDataType(type("expediente", false, "asunto", "documento"));
        MPNodeType mixin = type("clasificado", false, "nivel", null);
        mixin.setMixin(true);
        // clasificado extends mix:referenceable and is applied later through
        // updateDataNodeWithMixins and addMixinListToDataNode.
        mixin.setParentDataTypes(List.of("mix:referenceable"));
        manager.loadNodeDataType(mixin);
    }

    @AfterAll
    static void close() {
        manager.closeResources();
    }

    /**
     * A type with one string property and, when given, a multiple child relation.
     */
    static MPNodeType type(String name, boolean file, String property, String childType) {
        // Each call builds a fresh MPNodeType with one STRING property; for example
        // type("expediente", false, "asunto", "documento") adds property asunto and a multiple
        // child relation named documentos, while a null childType adds no relation.
        MPNodeType type = new MPNodeType();
        type.setNodeName(name);
        type.setFile(file);
        MPProperty prop = new MPProperty();
        prop.setName(property);
        prop.setDataType(MPProperty.STRING);
        type.addProperty(prop);
        if (childType != null) {
            ChildNodeProperty child = new ChildNodeProperty();
            child.setName(childType + "s");
            child.setDataType(childType);
            child.setAttributes("multiple");
            type.addChildNodes(child);
        }
        return type;
    }

    static String folder(String parent, String name, String type) {
        // The type is looked up by name in the repository; the node is persisted with null
        // content, and the returned string is what tests later pass to retrieveDataNodeById and
        // moveDataNode as an identifier.
        MPDataNode node = MPDataNode.createDataNode(name, manager.retrieveNodeType(type));
        node.setParent(parent);
        return manager.persistDataNode(node, null);
    }

    static String upload(String content) throws Exception {
        // The returned value is what tests pass as the content argument of persistDataNode and
        // updateDataNodeContent.
        return StandIn.upload(manager, content);
    }

    static String file(String parent, String name, String content) throws Exception {
        // Every file made by this helper has type documento.
        return StandIn.file(manager, parent, name, "documento", content);
    }

    static String download(String path) throws Exception {
        // retrieveFileFromRepository returns the name of a file in the manager's temporary folder
        // holding the content; the file is read, deleted and checked to be gone, so repeated
        // downloads leave nothing behind.
        String name = manager.retrieveFileFromRepository(path);
        Path file = Paths.get(manager.getTemporalFilesFolder(), name);
        String content = Files.readString(file);
        manager.deleteTemporalFile(name);
        assertFalse(Files.exists(file));
        return content;
    }

    static void assertError(int number, Executable call) {
        // Expects the project's RepositoryException, not the javax.jcr one, and compares only its
        // error number.
        assertEquals(number, assertThrows(RepositoryException.class, call).getNumber());
    }

    static List<String> paths(List<MPDataNode> nodes) {
        // Paths are sorted, so comparisons ignore the order in which the manager returns nodes.
        return nodes.stream().map(MPDataNode::getAbsolutePath).sorted().collect(Collectors.toList());
    }

    @Test
    void foldersAndFilesAreCreatedWithHashAndFirstVersion() throws Exception {
        folder("/Documentos", "Creados", "expediente");
        String id = file("/Documentos/Creados", "acta.txt", "acta de la reunion");

        MPDataNode file = manager.retrieveDataNodeById(id);
        // The hash property holds the SHA-256 hex digest of the uploaded text, and a new file
        // starts at version "1" with a single entry in its history.
        assertEquals(DigestUtils.sha256Hex("acta de la reunion"), file.getProperties().get("hash"));
        assertEquals("1", file.getNodeVersion());
        assertTrue(file.isFile());
        assertEquals(1, manager.retrieveAllVersionsForDataNode(id).size());
        assertEquals("acta de la reunion", download("/Documentos/Creados/acta.txt"));
    }

    @Test
    void creationRulesRefuseBadNamesEmptyUploadsAndUnknownTypes() throws Exception {
        // A name starting with an underscore is refused with 35, an unregistered type with 29, and
        // a folder named Documentos at the root, where the base folder already is, with 5.
        assertError(35, () -> folder("/Documentos", "_oculta", "nt:folder"));
        assertError(29, () -> folder("/Documentos", "Rara", "desconocido"));
        assertError(5, () -> folder("/", "Documentos", "nt:folder"));
        // A refused upload leaves its node unsaved in the session: another session tries it.
        ContainerManager other = StandIn.forest("documentos");
        try {
            MPDataNode empty = MPDataNode.createDataNode("vacio.txt", other.retrieveNodeType("documento"));
            empty.setParent("/Documentos");
            empty.getProperties().put("fileName", "vacio.txt");
            // upload("") sends empty content, and even with fileName set the save is refused with
            // 46.
            assertError(46, () -> other.persistDataNode(empty, upload("")));
        } finally {
            other.closeResources();
        }
    }

    @Test
    void nodesAndChildrenAreReadByPathAndId() throws Exception {
        String folderId = folder("/Documentos", "Lectura", "expediente");
        file("/Documentos/Lectura", "uno.txt", "uno");

        // Reading by path and by identifier reaches the same node, and both child lookups list
        // only uno.txt.
        assertEquals(folderId, manager.retrieveDataNodeByPath("/Documentos/Lectura").getIdentifier());
        assertEquals("Lectura", manager.retrieveDataNodeById(folderId).getName());
        assertEquals(List.of("/Documentos/Lectura/uno.txt"), paths(manager.retrieveChildDataNodesByPath("/Documentos/Lectura")));
        assertEquals(List.of("/Documentos/Lectura/uno.txt"), paths(manager.retrieveChildDataNodesById(folderId)));
        // Missing nodes give error 7, whether asked for by path or by identifier.
        assertError(7, () -> manager.retrieveDataNodeByPath("/Documentos/Nada"));
        assertError(7, () -> manager.retrieveDataNodeById("00000000-0000-0000-0000-000000000000"));

        // A multi-valued string property reads as its first value.
        manager.loadCNDinRepository("[etiquetado] > nt:folder\n- etiquetas (STRING) = 'urgente', 'revisar' multiple autocreated");
        // The etiquetado CND makes etiquetas a multiple STRING property autocreated with two
        // defaults, so the folder gets both values without setting them.
        folder("/Documentos/Lectura", "Etiquetada", "etiquetado");
        assertEquals("urgente", manager.retrieveDataNodeByPath("/Documentos/Lectura/Etiquetada").getProperties().get("etiquetas"));
    }

    @Test
    void updatesOfPropertiesContentAndMixinsMakeNewVersions() throws Exception {
        folder("/Documentos", "Cambios", "expediente");
        String id = file("/Documentos/Cambios", "informe.txt", "borrador");
        String path = "/Documentos/Cambios/informe.txt";

        MPDataNode node = manager.retrieveDataNodeById(id);
        node.getProperties().put("autor", "Tomas");
        manager.updateDataNode(node, null);
        assertEquals("Tomas", manager.retrieveDataNodeById(id).getProperties().get("autor"));

        manager.updateDataNodeContent(id, upload("version final"), "text/plain", "informe.txt");
        assertEquals("version final", download(path));
        // After updateDataNodeContent the hash is recomputed from the new text, matching the
        // downloaded content.
        assertEquals(DigestUtils.sha256Hex("version final"), manager.retrieveDataNodeById(id).getProperties().get("hash"));

        Object written = manager.getCurrentSession().getNode(path + "/jcr:content").getProperty("jcr:lastModified").getDate();
        manager.updateDataNodeContent(id, upload("version final"), "text/plain", "informe.txt");
        // Uploading identical content again leaves jcr:lastModified of jcr:content as it was.
        assertEquals(written, manager.getCurrentSession().getNode(path + "/jcr:content").getProperty("jcr:lastModified").getDate());

        node = manager.retrieveDataNodeById(id);
        node.getProperties().put("nivel", "alto");
        // noRegistrado is not a registered type; the call still succeeds, adds clasificado with
        // its nivel property and leaves noRegistrado out.
        manager.updateDataNodeWithMixins(List.of("clasificado", "noRegistrado"), node, null);
        MPDataNode classified = manager.retrieveDataNodeById(id);
        assertTrue(classified.getMixin().contains("clasificado"));
        assertFalse(classified.getMixin().contains("noRegistrado"));
        assertEquals("alto", classified.getProperties().get("nivel"));
        // The history holds five entries after the creation and the four update calls above.
        assertEquals(5, manager.retrieveAllVersionsForDataNode(id).size());

        String other = file("/Documentos/Cambios", "anexo.txt", "anexo");
        // Adds clasificado by path and sets nivel from the map in the same call; the same call on
        // the folder Cambios is refused with 46.
        manager.addMixinListToDataNode("/Documentos/Cambios/anexo.txt", List.of("clasificado"), Map.of("nivel", "bajo"));
        assertEquals("bajo", manager.retrieveDataNodeById(other).getProperties().get("nivel"));
        assertError(46, () -> manager.addMixinListToDataNode("/Documentos/Cambios", List.of("clasificado"), Map.of()));
    }

    @Test
    void typedPropertyValuesAreConvertedOrRefused() throws Exception {
        // Registers a type with LONG, DATE, NAME and BINARY properties, whose string values
        // updateDataNode must convert.
        manager.loadCNDinRepository("[registro] > nt:folder\n- numero (LONG)\n- fecha (DATE)\n- codigo (NAME)\n- foto (BINARY)");
        folder("/Documentos", "Registro1", "registro");
        MPDataNode node = manager.retrieveDataNodeByPath("/Documentos/Registro1");
        node.getProperties().put("numero", "42");
        node.getProperties().put("fecha", "2024-01-31");
        manager.updateDataNode(node, null);
        MPDataNode read = manager.retrieveDataNodeByPath("/Documentos/Registro1");
        // Strings are converted to the property types: "42" reads back as the Long 42 and the date
        // text as a Calendar whose year is kept.
        assertEquals(42L, read.getProperties().get("numero"));
        assertEquals(2024, ((java.util.Calendar) read.getProperties().get("fecha")).get(java.util.Calendar.YEAR));

        // A decimal for LONG, a day-first date for DATE and a name with a colon for NAME each give
        // error 28; the node is reread and its map cleared each time, so only the bad value is
        // sent.
        for (Map.Entry<String, Object> wrong : Map.<String, Object>of("numero", "12.0", "fecha", "31/01/2024",
                "codigo", "con:dospuntos").entrySet()) {
            MPDataNode refused = manager.retrieveDataNodeByPath("/Documentos/Registro1");
            refused.getProperties().clear();
            refused.getProperties().put(wrong.getKey(), wrong.getValue());
            assertError(28, () -> manager.updateDataNode(refused, null));
        }
        MPDataNode binary = manager.retrieveDataNodeByPath("/Documentos/Registro1");
        binary.getProperties().clear();
        binary.getProperties().put("foto", "bytes");
        // A string for a BINARY property gives 30 instead.
        assertError(30, () -> manager.updateDataNode(binary, null));
    }

    @Test
    void nodesMoveByIdsAndByPathsWithTheTypeRules() throws Exception {
        String origin = folder("/Documentos", "Origen", "expediente");
        String target = folder("/Documentos", "Destino", "expediente");
        String inner = folder("/Documentos/Origen", "Interna", "nt:folder");
        String id = file("/Documentos/Origen", "carta.txt", "carta");

        // Arguments are node, destination and source: here carta.txt goes from Origen to Destino.
        manager.moveDataNode(id, target, origin);
        assertEquals("/Documentos/Destino/carta.txt", manager.retrieveDataNodeById(id).getAbsolutePath());
        // A source that does not hold the node gives 43, moving Origen into its own child Interna
        // gives 50, and a destination equal to the source gives 42.
        assertError(43, () -> manager.moveDataNode(id, origin, inner));
        assertError(50, () -> manager.moveDataNode(origin, inner, manager.retrieveDataNodeByPath("/Documentos").getIdentifier()));
        assertError(42, () -> manager.moveDataNode(id, target, target));

        // moveContentNode takes paths in the same order: node, destination, source.
        manager.moveContentNode("/Documentos/Destino/carta.txt", "/Documentos/Destino", "/Documentos/Origen");
        assertEquals("/Documentos/Origen/carta.txt", manager.retrieveDataNodeById(id).getAbsolutePath());
        // Moving carta.txt into the nt:folder Interna is refused with 63.
        assertError(63, () -> manager.moveContentNode("/Documentos/Origen/carta.txt", "/Documentos/Origen", "/Documentos/Origen/Interna"));
    }

    @Test
    void nodesAreRemovedButNotTheRootNorTheBaseFolder() throws Exception {
        folder("/Documentos", "Papelera", "expediente");
        String id = file("/Documentos/Papelera", "a.txt", "a");
        file("/Documentos/Papelera", "b.txt", "b");
        folder("/Documentos/Papelera", "Sub", "nt:folder");

        // Removal by identifier and by path each delete one file, leaving only Sub.
        manager.removeDataNodeById(id);
        manager.removeDataNode("/Documentos/Papelera/b.txt");
        assertEquals(List.of("/Documentos/Papelera/Sub"), paths(manager.retrieveChildDataNodesByPath("/Documentos/Papelera")));
        // removeDataNodeWithDescendants deletes Papelera together with Sub.
        manager.removeDataNodeWithDescendants("/Documentos/Papelera");
        assertError(7, () -> manager.retrieveDataNodeByPath("/Documentos/Papelera"));

        // The root gives 45, and the base folder /Documentos gives 1 with either removal method.
        assertError(45, () -> manager.removeDataNodeWithDescendants("/"));
        assertError(1, () -> manager.removeDataNodeWithDescendants("/Documentos"));
        assertError(1, () -> manager.removeDataNode("/Documentos"));
    }

    @Test
    void queriesArePagedAndHideAclNodesUnlessAsked() throws Exception {
        folder("/Documentos", "Consultas", "expediente");
        // A child named acl is created so the queries can show which methods return it.
        for (String name : new String[] { "acl", "c1", "c2", "c3" }) {
            folder("/Documentos/Consultas", name, "nt:folder");
        }
        String query = "SELECT * FROM [nt:folder] AS n WHERE ISCHILDNODE(n, '/Documentos/Consultas') ORDER BY NAME(n)";

        // retrieveDataNodes drops the node named acl, while retrieveDataNodesWithACL keeps all
        // four.
        assertEquals(List.of("/Documentos/Consultas/c1", "/Documentos/Consultas/c2", "/Documentos/Consultas/c3"),
                paths(manager.retrieveDataNodes(query)));
        assertEquals(4, manager.retrieveDataNodesWithACL(query).size());
        // Paged calls return two nodes; because paths() sorts, only which nodes come back is
        // compared.
        assertEquals(List.of("/Documentos/Consultas/c1", "/Documentos/Consultas/c2"), paths(manager.retrieveDataNodes(query, 1, 2)));
        assertEquals(2, manager.retrieveDataNodesWithACL(query, 0, 2).size());
        assertTrue(paths(manager.retrieveNodesByType("expediente")).contains("/Documentos/Consultas"));
        // A query on mp:repositorio nodes gives 39, and a malformed statement gives 38.
        assertError(39, () -> manager.retrieveDataNodes("SELECT * FROM [mp:repositorio]"));
        assertError(38, () -> manager.retrieveDataNodes("SELECT * FROM"));
    }

    @Test
    void fullTextSearchFindsNamesPropertiesAndContentOfRegisteredTypes() throws Exception {
        folder("/Documentos", "Buscable", "expediente");
        MPDataNode folder = manager.retrieveDataNodeByPath("/Documentos/Buscable");
        folder.getProperties().put("asunto", "arrendamiento");
        // asunto is set so the search below can match a property value.
        manager.updateDataNode(folder, null);
        file("/Documentos/Buscable", "memorando.txt", "el zorro salta sobre el perro");
        folder("/Documentos", "Excluida zorro", "nt:folder");

        // Name and property matches are asserted at once, and case does not matter: "buscable"
        // finds the folder Buscable.
        assertEquals(List.of("/Documentos/Buscable"), paths(manager.retrieveDataNodesByFullTextSearch("buscable")));
        assertEquals(List.of("/Documentos/Buscable"), paths(manager.retrieveDataNodesByFullTextSearch("arrendamiento", 0, 10)));
        assertEquals(List.of("/Documentos/Buscable"), paths(manager.retrieveDataNodesByFullTextSearchWithACL("arrendamiento")));
        assertEquals(List.of("/Documentos/Buscable"), paths(manager.retrieveDataNodesByFullTextSearchWithACL("buscable", 0, 10)));
        // The word also appears in the name of the nt:folder "Excluida zorro", which is still not
        // returned.
        List<String> found = poll(() -> paths(manager.retrieveDataNodesByFullTextSearch("zorro")));
        assertTrue(found.contains("/Documentos/Buscable/memorando.txt"));
        assertFalse(found.contains("/Documentos/Excluida zorro"));
        // A blank query returns an empty list rather than an error.
        assertTrue(manager.retrieveDataNodesByFullTextSearch("   ").isEmpty());
    }

    /**
     * Waits for the asynchronous full-text index, up to a minute.
     */
    static List<String> poll(Supplier<List<String>> search) throws InterruptedException {
        // One initial search plus at most 60 retries a second apart; the last result is returned
        // even when empty, leaving the caller's assertion to fail.
        List<String> result = search.get();
        for (int i = 0; i < 60 && result.isEmpty(); i++) {
            Thread.sleep(1000);
            result = search.get();
        }
        return result;
    }

    @Test
    void nodesAreLockedAndUnlocked() throws Exception {
        folder("/Documentos", "Bloqueos", "expediente");
        file("/Documentos/Bloqueos", "firmado.txt", "firmado");
        String path = "/Documentos/Bloqueos/firmado.txt";

        // Locking a node that is already locked gives 12, and unlockDataNode clears the lock seen
        // by the session's LockManager.
        manager.lockDataNode(path, false, false);
        assertTrue(manager.getCurrentSession().getWorkspace().getLockManager().isLocked(path));
        assertError(12, () -> manager.lockDataNode(path, false, false));
        manager.unlockDataNode(path);
        assertFalse(manager.getCurrentSession().getWorkspace().getLockManager().isLocked(path));
    }

    @Test
    void versionsAreCheckedOutCheckedInAndListed() throws Exception {
        folder("/Documentos", "Versiones", "expediente");
        String id = file("/Documentos/Versiones", "plan.txt", "plan");
        String path = "/Documentos/Versiones/plan.txt";

        manager.checkOut(path);
        assertTrue(manager.getCurrentSession().getNode(path).isCheckedOut());
        // checkIn leaves the node checked in, and its first version entry carries the file name
        // plan.txt.
        manager.checkIn(path);
        assertFalse(manager.getCurrentSession().getNode(path).isCheckedOut());
        List<MPDataNode> versions = manager.retrieveAllVersionsForDataNode(id);
        assertEquals("plan.txt", versions.get(0).getName());
        // Checking out the folder Versiones is refused with 46.
        assertError(46, () -> manager.checkOut("/Documentos/Versiones"));
    }
}
