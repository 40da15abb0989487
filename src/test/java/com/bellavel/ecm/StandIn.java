/*
 * Shared setup helpers for the tests: they start the hosts and the library once per JVM, create
 * repositories through the admin catalog, write uploads and text files through a ContainerManager,
 * build users and open forest sessions. hosts() and library() are synchronized on the class and
 * keep static flags, so repeated calls from any test start each piece only once. library() always
 * calls hosts() first, so the hosts are up before the repositories are initialized.
 */
package com.bellavel.ecm;

import com.bellavel.ecm.config.ConfigFile;
import com.bellavel.ecm.node.MPDataNode;
import com.bellavel.ecm.repository.ERepositoryLanguage;
import com.bellavel.ecm.repository.RepositoryManager;
import com.bellavel.ecm.security.model.ECMUser;
import com.bellavel.ecm.store.DocumentStoreManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import standin.StandInHosts;

/**
 * Starts the stand-in hosts and the library once per test JVM, as an application would.
 */
public final class StandIn {

    /**
     * Read and written only inside the synchronized methods, so the class lock guards them.
     */
    private static boolean hostsStarted;
    private static boolean libraryStarted;

    private StandIn() {
    }

    public static synchronized void hosts() throws Exception {
        if (!hostsStarted) {
            // Settings are loaded before the hosts start, because StandInHosts.start reads its
            // hosts and ports from ConfigFile.
            ConfigFile.loadProperties();
            StandInHosts.start();
            // The flag is set only after start returns, so a start that throws is tried again on
            // the next call.
            hostsStarted = true;
        }
    }

    public static synchronized void library() throws Exception {
        hosts();
        if (!libraryStarted) {
            DocumentStoreManager.initializeAllRepositories();
            libraryStarted = true;
        }
    }

    /**
     * Creates a repository through the catalog; its base folder is /name.
     */
    public static void createRepository(String name, String path) throws Exception {
        // Makes sure the stores are initialized before the admin repository is opened.
        library();
        RepositoryManager manager = new RepositoryManager();
        manager.setAdminRepoPath("admin");
        manager.connectToAdminRepository("forest", ConfigFile.getForestPassword());
        try {
            manager.createRepository(name, path, "Repositorio " + name, ERepositoryLanguage.SPANISH);
        } finally {
            // Runs in finally so the admin connection is closed even when createRepository throws.
            manager.closeResources();
        }
    }

    /**
     * Writes an upload into the temporal files folder and gives its name.
     */
    public static String upload(ContainerManager manager, String content) throws Exception {
        String name = manager.getRandomFileName("subida.txt");
        // The content is written into the folder that the manager reports. Only the bare name is
        // returned, and persistDataNode takes that name, as in file().
        Files.writeString(Paths.get(manager.getTemporalFilesFolder(), name), content);
        return name;
    }

    /**
     * Creates a text file of a file type that declares fileName; gives its id.
     */
    public static String file(ContainerManager manager, String parent, String name, String type, String content) throws Exception {
        MPDataNode node = MPDataNode.createDataNode(name, manager.retrieveNodeType(type));
        node.setParent(parent);
        node.setMimeType("text/plain");
        node.getProperties().put("fileName", name);
        // Gives persistDataNode the upload's name and returns the id that it produces.
        return manager.persistDataNode(node, upload(manager, content));
    }

    public static ECMUser user(String name, String password) {
        ECMUser user = new ECMUser();
        user.setUserName(name);
        user.setFullName("Usuario " + name);
        user.setPassword(password);
        return user;
    }

    /**
     * Uses the configured forest password. The caller owns the manager and must call
     * closeResources.
     */
    public static ContainerManager forest(String path) {
        ContainerManager manager = new ContainerManager();
        manager.initializeRepository("forest", ConfigFile.getForestPassword(), path);
        return manager;
    }
}
