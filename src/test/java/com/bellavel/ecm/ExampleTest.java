/*
 * Runs the packaged example and then ContainerManager's own main, with StandIn.hosts() called
 * before either. It then opens REPOSITORIO_DEMO as usuario_demo and checks that the only folder
 * directly under /Expediente1 is /Expediente1/Reuniones.
 */
package com.bellavel.ecm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bellavel.ecm.node.MPDataNode;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import example.Example;

/**
 * The README's example prepares what ContainerManager's demo program reads, and the demo
 * program then runs.
 */
class ExampleTest {

    @Test
    void demoProgramReadsTheFoldersTheExamplePrepared() throws Exception {
        StandIn.hosts();
        Example.main(new String[0]);
        ContainerManager.main(new String[0]);

        ContainerManager manager = new ContainerManager();
        manager.initializeRepository("usuario_demo", "<password>", "REPOSITORIO_DEMO");
        try {
            // The query selects nt:folder children of /Expediente1 ordered by jcr:created, so with
            // more than one folder the assertion would also fix their order.
            List<String> folders = manager.retrieveDataNodes(
                    "SELECT * FROM [nt:folder] AS s WHERE ISCHILDNODE(s, '/Expediente1') ORDER BY [jcr:created] ASC")
                    .stream().map(MPDataNode::getAbsolutePath).collect(Collectors.toList());
            assertEquals(List.of("/Expediente1/Reuniones"), folders);
        } finally {
            manager.closeResources();
        }
    }
}
