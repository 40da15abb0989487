package com.bellavel.ecm.query;

import com.bellavel.ecm.exception.ExceptionNumberEnum;
import com.bellavel.ecm.exception.RepositoryException;
import com.bellavel.ecm.logger.ECMLogger;
import com.bellavel.ecm.node.MPDataNode;
import com.bellavel.ecm.utils.ContainerUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import javax.jcr.query.InvalidQueryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;

import org.apache.jackrabbit.oak.plugins.document.DocumentStoreException;

/**
 * Gestiona consultas, búsquedas y recuperación de información en el repositorio de datos
 */
public class QueryManager {

    /**
     * Sesión de JCR
     */
    private Session session;

    /**
     * Booleano que indica si se debe incluir en las consultas los
     * nodos de tipo acl
     */
    private boolean includeACL;

    private static final String MSJ_STORE_CONNECTION_ERROR = "Error de conexión al almacen de documentos";

    /**
     * Constructor del gestor de consultas
     *
     * @param session Sesión de JCR de autenticado activa
     */
    public QueryManager(Session session) {
        this.session = session;
    }

    /**
     * Obtiene la sesión de JCR asociada
     *
     * @return Sesión de JCR
     */
    public Session getSession() {
        return session;
    }

    /**
     * Asocia la sesión de JCR al gestor de consultas
     *
     * @param session Sesión de JCR
     */
    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * Recupera todos los nodos y metadatos que concuerdan con la
     * cadena de consulta específica
     *
     * @param query Consulta JCR/SQL-2
     * @return Lista de nodos devueltos por dicha consulta
     */
    public List<MPDataNode> retrieveDataNode(String query) {
        return doSearch(query, null, null);
    }


    /**
     * Recupera todos los nodos y metadatos que concuerdan con la
     * cadena de consulta específica, optimizando los resultados
     * para navegación paginada
     *
     * @param query  Consulta JCR/SQL-2
     * @param offset Desplazamiento de registros
     * @param limit  Limite de registros devueltos
     * @return Lista de nodos devueltos por dicha consulta
     */
    public List<MPDataNode> retrieveDataNode(String query, Integer offset, Integer limit) {
        return doSearch(query, offset, limit);
    }


    public List<MPDataNode> fulltextSearch(String text, List<String> nodeTypes) {
        return fulltextSearch(text, null, null, nodeTypes);
    }


    /**
     * Builds one JCR-SQL2 UNION query limited to the given primary types. A null or empty type
     * list, or text made only of whitespace, returns an empty list without querying. The text must
     * not be null. Example: "Acta Final" gives the words "acta" and "final", the literal term
     * "acta final" and the wildcard term "*acta* *final*".
     */
    public List<MPDataNode> fulltextSearch(String text, Integer offset, Integer limit, List<String> nodeTypes) {
        if (nodeTypes == null || nodeTypes.isEmpty()) {
            return new ArrayList<>();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("n.[jcr:primaryType] IN (");
        for (int i = 0; i < nodeTypes.size(); i++) {
            // Single quotes are doubled because each type sits inside a SQL2 string literal, so
            // o'x becomes 'o''x'.
            sb.append("'").append(nodeTypes.get(i).replace("'", "''")).append("'");
            if (i < (nodeTypes.size() - 1)) {
                sb.append(", ");
            }
        }
        sb.append(") AND ");
        String typesCondition = sb.toString();
        // Leading whitespace produces an empty first element, which the loop below drops.
        String[] words = text.toLowerCase().split("\\s+");
        List<String> queryWords = new ArrayList<>();
        for (String word : words) {
            if (!word.isEmpty()) {
                // Se escapan las comillas simples para los literales de la consulta
                queryWords.add(word.replace("'", "''"));
            }
        }
        if (queryWords.isEmpty()) {
            return new ArrayList<>();
        }
        StringBuilder nameCondition = new StringBuilder();
        StringBuilder valueCondition = new StringBuilder();
        nameCondition.append("(");
        valueCondition.append("(");
        for (int i = 0; i < queryWords.size(); i++) {
            String queryWord = queryWords.get(i);
            // Every word must appear in the node name, or every word in some property value. The
            // two AND groups are joined with OR below.
            nameCondition.append("lower(name(n)) like '%").append(queryWord).append("%'");
            valueCondition.append("lower(n.*) like '%").append(queryWord).append("%'");
            if (i < (queryWords.size() - 1)) {
                nameCondition.append(" AND ");
                valueCondition.append(" AND ");
            }
        }
        nameCondition.append(")");
        valueCondition.append(")");
        String literalSearchQuery = "SELECT * FROM [nt:base] AS n WHERE " + typesCondition + "(" +
                nameCondition + " OR " + valueCondition + ")";
        List<String> fullTextWords = new ArrayList<>();
        for (String word : queryWords) {
            // Wildcards are added only where missing, so "acta" and "*acta" both become "*acta*".
            if (!word.startsWith("*")) {
                word = "*" + word;
            }
            if (!word.endsWith("*")) {
                word = word + "*";
            }
            fullTextWords.add(word);
        }
        String exactTerms = String.join(" ", queryWords);
        String wildcardTerms = String.join(" ", fullTextWords);

        // The first two queries search the node's own properties. The last two search properties
        // under its jcr:content child. Each pair tries the exact terms and then the wildcard
        // terms.
        String propertyExactQuery = "SELECT * FROM [nt:base] AS n WHERE " + typesCondition +
                "contains(n.[*], '" + exactTerms + "')";
        String propertyWildcardQuery = "SELECT * FROM [nt:base] AS n WHERE " + typesCondition +
                "contains(n.[*], '" + wildcardTerms + "')";
        String contentExactQuery = "SELECT * FROM [nt:base] AS n WHERE " + typesCondition +
                "contains(n.[jcr:content/*], '" + exactTerms + "')";
        String contentWildcardQuery = "SELECT * FROM [nt:base] AS n WHERE " + typesCondition +
                "contains(n.[jcr:content/*], '" + wildcardTerms + "')";
        String union = " UNION ";
        String fullTextQuery = String.join(union, propertyExactQuery, propertyWildcardQuery, contentExactQuery, contentWildcardQuery);
        // Offset and limit are applied by doSearch to the whole union, not to each branch.
        String globalQuery = literalSearchQuery + union + fullTextQuery;
        return doSearch(globalQuery, offset, limit);
    }


    /**
     * Realiza la consulta de nodos según la expresión y
     * los parametros definidos
     *
     * @param statement Instrucción SQL/JCR-2 a consultar
     * @param offset    Desplazamiento de los datos
     * @param limit     Limite de elementos a consultar
     * @return Lista de nodos resultantes en la consulta
     */
    private List<MPDataNode> doSearch(String statement, Integer offset, Integer limit) {
        try {
            // The check is textual, so any statement mentioning mp:repositorio is rejected before
            // it runs. This includes mentions inside literals or search text.
            if (statement.contains("mp:repositorio")) {
                throw new RepositoryException(ExceptionNumberEnum.ERROR_INVALID_QUERY);
            }
            List<MPDataNode> ret = new ArrayList<MPDataNode>();
            final javax.jcr.query.QueryManager queryManager = session.getWorkspace().getQueryManager();
            Query query = queryManager.createQuery(statement, Query.JCR_SQL2);
            // A null offset or limit leaves that bound unset.
            if (offset != null) {
                query.setOffset(offset);
            }
            if (limit != null) {
                query.setLimit(limit);
            }
            ECMLogger.mainLogger.info("Ejecutando consulta JCR SQL2: "+statement+" offset: "+offset+" limit: "+limit);
            QueryResult result = query.execute();
            NodeIterator iterator = result.getNodes();
            while (iterator.hasNext()) {
                Node node = iterator.nextNode();
                // Se ocultan los nodos acl salvo que se indique incluirlos
                if (!this.isIncludeACL() && "acl".equals(node.getName())) {
                    continue;
                }
                MPDataNode newNode = ContainerUtils.transformNodeToDataNode(session, node);
                // A jcr:content hit is replaced by its parent document. A document that matches
                // both directly and through its content can therefore appear more than once, since
                // no deduplication is done here.
                if ("jcr:content".equals(newNode.getName())) {
                    // Si el nodo es jcr:content, obtengo el nodo padre que es el documento
                    newNode = ContainerUtils.transformNodeToDataNode(session, node.getParent());
                }
                // Se omiten los nodos internos de oak
                if (newNode.getName().contains("oak:"))
                    continue;
                ret.add(newNode);
            }
            return ret;
        } catch (InvalidQueryException ex) {
            ECMLogger.mainLogger.error("Error de sintaxis en el query --> " + statement, ex);
            throw new RepositoryException(38, ex);
        } catch (DocumentStoreException ex) {
            ECMLogger.mainLogger.error(MSJ_STORE_CONNECTION_ERROR, ex);
            throw new RepositoryException(ExceptionNumberEnum.ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE);
        } catch (javax.jcr.RepositoryException ex) {
            ECMLogger.mainLogger.error("Excepción generada por el repositorio", ex);
            throw new RepositoryException(ExceptionNumberEnum.ERROR_UNDEFINED, ex);
        }
    }

    public boolean isIncludeACL() {
        return includeACL;
    }

    public void setIncludeACL(boolean includeACL) {
        this.includeACL = includeACL;
    }
}
