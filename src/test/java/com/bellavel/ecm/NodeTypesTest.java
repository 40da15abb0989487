/*
 * Exercises node type management on one repository opened as forest. It registers file, folder and
 * mixin types and a CND definition, then reads them back through the various retrieve calls. It
 * also updates and removes types, refuses bad or conflicting definitions, moves a type under
 * another parent, exports types to XML and imports them elsewhere, and creates library and full
 * index definitions. Every test shares one ContainerManager and uses its own type names. Expected
 * failures are matched by numeric code through DocumentsTest.assertError.
 */
package com.bellavel.ecm;

import static com.bellavel.ecm.DocumentsTest.assertError;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellavel.ecm.index.Agreggate;
import com.bellavel.ecm.index.EIndexType;
import com.bellavel.ecm.index.Index;
import com.bellavel.ecm.index.IndexRule;
import com.bellavel.ecm.index.MpIndex;
import com.bellavel.ecm.index.RuleProperty;
import com.bellavel.ecm.index.Tika;
import com.bellavel.ecm.node.ChildNodeProperty;
import com.bellavel.ecm.node.MPDataNode;
import com.bellavel.ecm.node.MPNodeType;
import com.bellavel.ecm.node.MPProperty;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Node types, their export and import, and indexes, as forest.
 */
class NodeTypesTest {

    private static ContainerManager manager;

    @BeforeAll
    static void repository() throws Exception {
        StandIn.createRepository("Tipos", "tipos");
        manager = StandIn.forest("tipos");
    }

    @AfterAll
    static void close() {
        manager.closeResources();
    }

    /**
     * Delegates to the builder in DocumentsTest: a type with one property, flagged as a file type
     * or not. A non-null childType is declared as its child type; for example, childType factura
     * reads back as a child definition named facturas.
     */
    private static MPNodeType type(String name, boolean file, String property, String childType) {
        return DocumentsTest.type(name, file, property, childType);
    }

    /**
     * Collects type names into a set, so assertions check membership without depending on order.
     */
    private static Set<String> names(List<MPNodeType> types) {
        return types.stream().map(MPNodeType::getNodeName).collect(Collectors.toSet());
    }

    @Test
    void typesAreRegisteredReadUpdatedCheckedAndRemoved() {
        manager.loadNodeDataType(type("factura", true, "monto", null));
        manager.loadNodeDataType(type("carpetaFacturas", false, "anio", "factura"));
        MPNodeType mixin = type("auditable", false, "auditor", null);
        mixin.setMixin(true);
        mixin.setParentDataTypes(List.of("mix:referenceable"));
        manager.loadNodeDataType(mixin);
        // The CND declares facturaAnulada as a subtype of factura with one STRING property. Later
        // it is found through retrieveAllChildNodeTypes("factura") and passes verifyType against
        // nt:file.
        manager.loadCNDinRepository("[facturaAnulada] > factura\n- motivo (STRING)");

        MPNodeType invoice = manager.retrieveNodeType("factura");
        assertTrue(invoice.isFile());
        assertEquals("carpetaFacturas", invoice.getParent());
        // The property keys of a file type must be exactly monto and fileName.
        assertEquals(Set.of("monto", "fileName"), invoice.getProperties().keySet());
        MPNodeType folder = manager.retrieveNodeType("carpetaFacturas");
        assertFalse(folder.isFile());
        // The child definition is keyed facturas and points at factura, whose getParent in turn
        // reports carpetaFacturas.
        assertEquals("factura", folder.getChildNodes().get("facturas").getDataType());
        assertTrue(names(manager.retrieveAllNodeTypes()).containsAll(Set.of("factura", "carpetaFacturas", "auditable")));
        assertTrue(names(manager.retrieveAllPrimaryNodeTypes()).containsAll(Set.of("factura", "carpetaFacturas")));
        assertTrue(names(manager.retrieveAllFileNodeTypes()).contains("factura"));
        assertFalse(names(manager.retrieveAllFileNodeTypes()).contains("carpetaFacturas"));
        assertTrue(names(manager.retrieveAllFolderNodeTypes()).contains("carpetaFacturas"));
        assertTrue(names(manager.retrieveAllMixinNodeTypes()).contains("auditable"));
        assertEquals(Set.of("facturaAnulada"), names(manager.retrieveAllChildNodeTypes("factura")));
        // verifyType is true for facturaAnulada, whose supertype factura is a file type, and false
        // for the folder type carpetaFacturas.
        assertTrue(manager.verifyType("facturaAnulada", "nt:file"));
        assertFalse(manager.verifyType("carpetaFacturas", "nt:file"));

        MPProperty serie = new MPProperty();
        serie.setName("serie");
        serie.setDataType(MPProperty.LONG);
        invoice.addProperty(serie);
        // After the type is updated, a fresh retrieveNodeType must show the added serie property
        // as LONG.
        manager.updateNodeType(invoice);
        assertEquals(MPProperty.LONG, manager.retrieveNodeType("factura").getProperties().get("serie").getDataType());

        // Registering an existing name gives 33. Names containing a space or '<' give 48. Removing
        // carpetaFacturas, which factura names as its parent, gives 52, and looking up a removed
        // type gives 29.
        assertError(33, () -> manager.loadNodeDataType(type("factura", true, "monto", null)));
        assertError(48, () -> manager.loadNodeDataType(type("mal nombre", false, "x", null)));
        assertError(48, () -> manager.loadNodeDataType(type("nota<credito", false, "x", null)));
        assertError(52, () -> manager.removeNodeType("carpetaFacturas"));
        manager.removeNodeType("facturaAnulada");
        assertError(29, () -> manager.retrieveNodeType("facturaAnulada"));
    }

    @Test
    void updatesKeepTheTypeRules() {
        manager.loadNodeDataType(type("contrato", false, "parte", null));
        manager.loadNodeDataType(type("clausula", false, "texto", "contrato"));
        // A Contrato1 node of type contrato is persisted first, so the following update runs
        // against a type that already has a stored node.
        MPDataNode node = MPDataNode.createDataNode("Contrato1", manager.retrieveNodeType("contrato"));
        node.setParent("/Tipos");
        manager.persistDataNode(node, null);

        MPNodeType contract = manager.retrieveNodeType("contrato");
        MPProperty mandatory = new MPProperty();
        mandatory.setName("firma");
        mandatory.setDataType(MPProperty.STRING);
        mandatory.setMandatory(true);
        contract.addProperty(mandatory);
        // Adding a mandatory property to contrato, whose stored node lacks it, is refused with 41.
        assertError(41, () -> manager.updateNodeType(contract));

        // A fresh copy is read, since the contract object still holds the refused change.
        MPNodeType cycle = manager.retrieveNodeType("contrato");
        ChildNodeProperty child = new ChildNodeProperty();
        child.setName("clausulas");
        child.setDataType("clausula");
        // clausula already declares contrato as its child type, so adding clausula as a child of
        // contrato would make each type a child of the other; this is refused with 14.
        cycle.addChildNodes(child);
        assertError(14, () -> manager.updateNodeType(cycle));
    }

    @Test
    void exportedTypesAreImportedIntoAnotherRepository() throws Exception {
        manager.loadNodeDataType(type("informe", true, "autor", null));
        manager.loadNodeDataType(type("carpetaInformes", false, "area", "informe"));
        // exportNodeType returns a file name in the temporal files folder. The XML carries
        // carpetaInformes together with its child type informe, as the checks after the import
        // show.
        String xml = manager.exportNodeType("carpetaInformes");

        StandIn.createRepository("Destino", "destino");
        ContainerManager target = StandIn.forest("destino");
        try {
            // The file is copied into the target manager's temporal folder under a fixed name,
            // because importNodeType takes only a name relative to that folder. The source copy is
            // then deleted.
            Files.copy(Paths.get(manager.getTemporalFilesFolder(), xml), Paths.get(target.getTemporalFilesFolder(), "tipos.xml"));
            manager.deleteTemporalFile(xml);
            target.importNodeType("tipos.xml");
            MPNodeType report = target.retrieveNodeType("informe");
            assertTrue(report.isFile());
            assertEquals("carpetaInformes", report.getParent());
            assertTrue(report.getProperties().containsKey("autor"));
            assertEquals("informe", target.retrieveNodeType("carpetaInformes").getChildNodes().get("informes").getDataType());
        } finally {
            target.closeResources();
        }
    }

    @Test
    void typesMoveUnderAnotherParentType() {
        manager.loadNodeDataType(type("anexo", false, "pagina", null));
        manager.loadNodeDataType(type("tomo", false, "numero", null));
        manager.loadNodeDataType(type("libro", false, "titulo", null));

        // moveNodeType takes the type, its current parent (null when it has none) and the new
        // parent. The later move from tomo to libro also leaves tomo with no child definitions.
        manager.moveNodeType("anexo", null, "tomo");
        assertEquals("tomo", manager.retrieveNodeType("anexo").getParent());
        manager.moveNodeType("anexo", "tomo", "libro");
        assertEquals("libro", manager.retrieveNodeType("anexo").getParent());
        assertTrue(manager.retrieveNodeType("tomo").getChildNodes().isEmpty());
        // Passing null as the current parent once anexo already has one is refused with 71.
        assertError(71, () -> manager.moveNodeType("anexo", null, "tomo"));
    }

    @Test
    void libraryIndexesAreCreatedAndListed() {
        manager.loadNodeDataType(type("recibo", true, "numero", null));
        MpIndex property = new MpIndex();
        property.setName("reciboNumero");
        property.setType(EIndexType.PROPERTY);
        property.setNodeType("recibo");
        property.setProperty("numero");
        // A PROPERTY index names a node type and one of its properties; the LUCENE index that
        // follows names only the node type.
        manager.insertIndex(property);
        MpIndex lucene = new MpIndex();
        lucene.setName("reciboTexto");
        lucene.setType(EIndexType.LUCENE);
        lucene.setNodeType("recibo");
        manager.insertIndex(lucene);

        List<MpIndex> indexes = manager.retrieveAllIndexes();
        MpIndex readProperty = indexes.stream().filter(i -> i.getName().equals("reciboNumero")).findFirst().get();
        assertEquals(EIndexType.PROPERTY, readProperty.getType());
        assertEquals("recibo", readProperty.getNodeType());
        assertEquals("numero", readProperty.getProperty());
        MpIndex readLucene = indexes.stream().filter(i -> i.getName().equals("reciboTexto")).findFirst().get();
        assertEquals(EIndexType.LUCENE, readLucene.getType());
        assertEquals("recibo", readLucene.getNodeType());

        // Inserting the same index name again gives 68, and a property not declared on recibo
        // gives 70.
        assertError(68, () -> manager.insertIndex(property));
        MpIndex missing = new MpIndex();
        missing.setName("reciboFalta");
        missing.setType(EIndexType.PROPERTY);
        missing.setNodeType("recibo");
        missing.setProperty("noExiste");
        assertError(70, () -> manager.insertIndex(missing));
    }

    @Test
    void indexDefinitionsAreWrittenAndReadBack() {
        // Builds a full index definition: one rule with a boosted, analysed property, two
        // aggregates on nt:file, and a Tika block carrying raw data. It is then read back through
        // getIndexes and checked field by field.
        RuleProperty title = new RuleProperty("prop_titulo");
        title.setName("titulo");
        title.setBoost(2.0);
        title.setAnalyzed(true);
        title.setPropertyIndex(true);
        IndexRule rule = new IndexRule("nt:unstructured");
        rule.setInherited(false);
        rule.setIncludePropertyTypes(new String[] { "String", "Long" });
        rule.setProperties(new RuleProperty[] { title });
        Agreggate content = new Agreggate("nt:file", "jcr:content");
        content.setRelativeNode(true);
        Agreggate meta = new Agreggate("nt:file", "jcr:content/metadata");
        meta.setPrimaryType("nt:unstructured");
        Tika tika = new Tika("<properties/>".getBytes(StandardCharsets.UTF_8));
        tika.setMaxExtractLength(500L);
        Index index = new Index("porTitulo");
        index.setEvaluatePathRestrictions(true);
        index.setIncludedPaths(new String[] { "/Tipos" });
        index.setIndexRules(new IndexRule[] { rule });
        index.setAgreggates(new Agreggate[] { content, meta });
        index.setTika(tika);
        manager.createIndex(index);

        Index read = manager.getIndexes().stream().filter(i -> i.getName().equals("porTitulo")).findFirst().get();
        assertEquals(Boolean.TRUE, read.getEvaluatePathRestrictions());
        assertArrayEquals(new String[] { "/Tipos" }, read.getIncludedPaths());
        // Fields never set read back as null: excludedPaths here and nodeScopeIndex on the rule
        // property.
        assertNull(read.getExcludedPaths());
        IndexRule readRule = read.getIndexRules()[0];
        assertEquals("nt:unstructured", readRule.getName());
        assertEquals(Boolean.FALSE, readRule.getInherited());
        assertArrayEquals(new String[] { "String", "Long" }, readRule.getIncludePropertyTypes());
        RuleProperty readTitle = readRule.getProperties()[0];
        assertEquals("prop_titulo", readTitle.getPropNode());
        assertEquals("titulo", readTitle.getName());
        assertEquals(2.0, readTitle.getBoost());
        assertEquals(Boolean.TRUE, readTitle.getAnalyzed());
        assertNull(readTitle.getNodeScopeIndex());
        Agreggate[] aggregates = read.getAgreggates();
        // Aggregates come back in insertion order: index 0 is the relative jcr:content one, and
        // index 1 the metadata one with a primary type.
        assertEquals(2, aggregates.length);
        assertEquals("jcr:content", aggregates[0].getPath());
        assertEquals(Boolean.TRUE, aggregates[0].getRelativeNode());
        assertEquals("nt:unstructured", aggregates[1].getPrimaryType());
        assertEquals(500L, read.getTika().getMaxExtractLength());
        assertEquals("<properties/>", new String(read.getTika().getData(), StandardCharsets.UTF_8));
        // A second index with the same name gives 68, the same code as a duplicate library index.
        assertError(68, () -> manager.createIndex(new Index("porTitulo")));
    }

    @Test
    void defaultFullTextIndexServesFullTextSearch() throws Exception {
        StandIn.createRepository("SinIndice", "sinindice");
        ContainerManager other = StandIn.forest("sinindice");
        try {
            // The repository's LuceneFullText index is removed first, so the search below can be
            // answered only through the index created next.
            other.getCurrentSession().removeItem("/oak:index/LuceneFullText");
            other.getCurrentSession().save();
            other.createDefaultFullSearchIndex("TextoCompleto");
            other.loadNodeDataType(type("nota", true, "autor", null));
            StandIn.file(other, "/SinIndice", "nota.txt", "nota", "recordatorio del mantenimiento");

            assertTrue(other.getIndexes().stream().anyMatch(i -> i.getName().equals("TextoCompleto")));
            // The search runs through DocumentsTest.poll rather than once, so the assertion
            // tolerates the new file taking time to show up in results.
            assertEquals(List.of("/SinIndice/nota.txt"),
                    DocumentsTest.poll(() -> DocumentsTest.paths(other.retrieveDataNodesByFullTextSearch("mantenimiento"))));
        } finally {
            other.closeResources();
        }
    }
}
