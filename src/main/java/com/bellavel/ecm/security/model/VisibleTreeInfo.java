package com.bellavel.ecm.security.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Carpetas y archivos de nivel superior que un usuario puede ver.
 */
public class VisibleTreeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> folders = new ArrayList<>();

    /**
     * Archivos visibles que no estan dentro de una carpeta visible.
     */
    private List<String> otherFiles = new ArrayList<>();

    public List<String> getFolders() {
        return folders;
    }

    public void setFolders(List<String> folders) {
        this.folders = folders;
    }

    public List<String> getOtherFiles() {
        return otherFiles;
    }

    public void setOtherFiles(List<String> otherFiles) {
        this.otherFiles = otherFiles;
    }
}
