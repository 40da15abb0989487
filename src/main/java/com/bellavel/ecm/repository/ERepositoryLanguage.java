/*
 * Pairs each repository language with the lowercase id stored on repository nodes, and resolves an
 * id back to its constant.
 */
package com.bellavel.ecm.repository;

public enum ERepositoryLanguage {

    SPANISH("spanish"),
    ENGLISH("english");

    private String id;

    private ERepositoryLanguage(String id) {
        this.id = id;
    }

    public static ERepositoryLanguage getLanguage(String id) {
        for(ERepositoryLanguage language: values()) {
            // A null or unknown id matches no constant, so the lookup returns null.
            if(language.id.equals(id)) {
                return language;
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

}
