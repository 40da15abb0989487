/*
 * Serializable bean built by its no-argument constructor and filled through setters; nothing is
 * validated, so any field may be null.
 */
package com.bellavel.ecm.repository;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Registro de un repositorio en el catalogo del repositorio de administracion.
 */
public class RepositoryDef implements Serializable {

    /**
     * Fixed at 1, so serialized forms match only while the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * Nombre de la base de datos del repositorio.
     */
    private String path;

    private String description;

    /**
     * Ruta del nodo del registro en el repositorio de administracion.
     */
    private String ecmPath;

    private String parentPath;

    private ERepositoryLanguage language;

    /**
     * The getter returns this same Calendar, so changing the returned object changes this record.
     */
    private Calendar createdDate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEcmPath() {
        return ecmPath;
    }

    public void setEcmPath(String ecmPath) {
        this.ecmPath = ecmPath;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public ERepositoryLanguage getLanguage() {
        return language;
    }

    public void setLanguage(ERepositoryLanguage language) {
        this.language = language;
    }

    public Calendar getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Calendar createdDate) {
        this.createdDate = createdDate;
    }
}
