package com.bellavel.ecm;

import com.bellavel.ecm.config.ConfigFile;
import com.bellavel.ecm.repository.ERepositoryLanguage;
import com.bellavel.ecm.repository.RepositoryManager;
import com.bellavel.ecm.store.DocumentStoreManager;

import standin.StandInHosts;

/**
 * Starts the stand-in hosts and the library once per test JVM, as an application would.
 */
public final class StandIn {

    private static boolean hostsStarted;
    private static boolean libraryStarted;

    private StandIn() {
    }

    public static synchronized void hosts() throws Exception {
        if (!hostsStarted) {
            ConfigFile.loadProperties();
            StandInHosts.start();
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
        library();
        RepositoryManager manager = new RepositoryManager();
        manager.setAdminRepoPath("admin");
        manager.connectToAdminRepository("forest", "forest");
        try {
            manager.createRepository(name, path, "Repositorio " + name, ERepositoryLanguage.SPANISH);
        } finally {
            manager.closeResources();
        }
    }

    public static ContainerManager forest(String path) {
        ContainerManager manager = new ContainerManager();
        manager.initializeRepository("forest", "forest", path);
        return manager;
    }
}
