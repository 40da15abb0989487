/*
 * Runs the library end to end in one process, using three managers in turn. A RepositoryManager on
 * the admin repository registers the repository, a ContainerManager on that repository defines a
 * type and writes and queries nodes, and a SecurityManager adds a user and a privilege. Each
 * manager is opened with the FOREST credentials and closed with closeResources before the next one
 * is created. The stores are destroyed in the finally block even when a step throws.
 */
package example;

import com.bellavel.ecm.ContainerManager;
import com.bellavel.ecm.config.ConfigFile;
import com.bellavel.ecm.node.MPDataNode;
import com.bellavel.ecm.node.MPNodeType;
import com.bellavel.ecm.node.MPProperty;
import com.bellavel.ecm.repository.ERepositoryLanguage;
import com.bellavel.ecm.repository.RepositoryManager;
import com.bellavel.ecm.security.SecurityManager;
import com.bellavel.ecm.security.model.ECMUser;
import com.bellavel.ecm.store.DocumentStoreManager;
import com.bellavel.ecm.utils.ContainerUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Example of the library, run against the stand-in hosts: starts it as an application does,
 * creates the repository REPOSITORIO_DEMO with a file type, the folder /Expediente1 with a
 * subfolder and a file, finds the file by a word of its content and lists its versions. It also
 * registers the user usuario_demo, who may read /Expediente1, for ContainerManager.main.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // Attached to the root logger, so events of every logger at ERROR or above print with
        // date, level and short logger name; lower levels are dropped.
        ConsoleAppender console = new ConsoleAppender(new PatternLayout("%d [%p|%c{1}] %m%n"));
        console.setThreshold(Level.ERROR);
        Logger.getRootLogger().addAppender(console);

        // Loaded before any ConfigFile getter below, such as getForestPassword, is called.
        ConfigFile.loadProperties();
        DocumentStoreManager.initializeAllRepositories();
        try {
            RepositoryManager catalog = new RepositoryManager();
            // The admin path is set before connecting, because connectToAdminRepository opens that
            // repository.
            catalog.setAdminRepoPath("admin");
            catalog.connectToAdminRepository(ContainerUtils.FOREST, ConfigFile.getForestPassword());
            // The second argument, REPOSITORIO_DEMO, is the name that initializeRepository and the
            // SecurityManager use below to open this repository.
            catalog.createRepository("Demo", "REPOSITORIO_DEMO", "Repositorio de ejemplo", ERepositoryLanguage.SPANISH);
            // The catalog manager is closed before the ContainerManager opens the new repository.
            catalog.closeResources();

            ContainerManager manager = new ContainerManager();
            manager.initializeRepository(ContainerUtils.FOREST, ConfigFile.getForestPassword(), "REPOSITORIO_DEMO");
            MPNodeType acta = new MPNodeType();
            acta.setNodeName("acta");
            acta.setFile(true);
            MPProperty tema = new MPProperty();
            tema.setName("tema");
            tema.setDataType(MPProperty.STRING);
            acta.addProperty(tema);
            // The type must be registered before any node of type acta is built or persisted at
            // the file step below.
            manager.loadNodeDataType(acta);

            MPDataNode folder = MPDataNode.createDataNode("Expediente1", manager.retrieveNodeType("nt:folder"));
            // The second argument is null because a folder has no uploaded content, and no parent
            // path is set on this node, unlike the two below.
            manager.persistDataNode(folder, null);
            MPDataNode subfolder = MPDataNode.createDataNode("Reuniones", manager.retrieveNodeType("nt:folder"));
            // The parent is given as an absolute path, so /Expediente1 must already be persisted.
            subfolder.setParent("/Expediente1");
            manager.persistDataNode(subfolder, null);

            String upload = manager.getRandomFileName("acta-enero.txt");
            // The content is written into the temporary folder under the generated name, which is
            // then passed to persistDataNode as the upload.
            Files.writeString(Paths.get(manager.getTemporalFilesFolder(), upload), "Acta de la reunion sobre el presupuesto anual");
            MPDataNode file = MPDataNode.createDataNode("acta-enero.txt", acta);
            file.setParent("/Expediente1/Reuniones");
            file.setMimeType("text/plain");
            file.getProperties().put("fileName", "acta-enero.txt");
            // tema is the STRING property declared on acta above; fileName is a separate entry in
            // the same map.
            file.getProperties().put("tema", "presupuesto");
            // The returned identifier is used below to list the versions of this node.
            String id = manager.persistDataNode(file, upload);

            // The full-text index is built in the background.
            List<MPDataNode> found = manager.retrieveDataNodesByFullTextSearch("anual");
            // Polls once a second and stops at the first non-empty result, so it waits at most
            // about 60 seconds; after that the empty list is printed.
            for (int i = 0; i < 60 && found.isEmpty(); i++) {
                Thread.sleep(1000);
                found = manager.retrieveDataNodesByFullTextSearch("anual");
            }
            // Each node prints as its absolute path followed by its type in brackets.
            System.out.println("Found by content: " + found);
            System.out.println("Versions: " + manager.retrieveAllVersionsForDataNode(id));
            manager.closeResources();

            SecurityManager security = new SecurityManager();
            security.initializeRepository(ContainerUtils.FOREST, ConfigFile.getForestPassword(), "REPOSITORIO_DEMO");
            ECMUser user = new ECMUser();
            user.setUserName("usuario_demo");
            user.setFullName("Usuario de ejemplo");
            user.setPassword("<password>");
            security.registerUser(user);
            // Runs after registerUser, so usuario_demo exists when jcr:read on /Expediente1 is
            // granted.
            security.assignPrivileges("/Expediente1", "usuario_demo", "jcr:read");
            security.closeResources();
            System.out.println("usuario_demo may read /Expediente1");
        } finally {
            // Runs whether or not any step above threw.
            DocumentStoreManager.destroyStores();
        }
    }
}
