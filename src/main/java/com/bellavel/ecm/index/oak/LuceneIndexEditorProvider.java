package com.bellavel.ecm.index.oak;

/**
 * Proveedor de editores de los indices lucene que ContainerUtils registra en Oak; el trabajo lo
 * hace el proveedor de Oak.
 */
public class LuceneIndexEditorProvider extends org.apache.jackrabbit.oak.plugins.index.lucene.LuceneIndexEditorProvider {
}
