/*
 * Maps Index objects to and from JCR definition nodes under /oak:index through the session it is
 * given. createIndex walks the Index tree (rules, their properties, aggregates and Tika) and adds
 * one child node per element. It writes only non-null fields through put, then saves the session
 * once. getIndexes does the reverse for lucene nodes through string, bool, number and strings,
 * which return null for absent properties, so unset fields come back as null.
 * createDefaultFullSearchIndex builds one fixed Index and passes it to createIndex; repository and
 * I/O errors are logged and rethrown as the library's RepositoryException with a numeric code.
 */
package com.bellavel.ecm.index;

import com.bellavel.ecm.config.ConfigFile;
import com.bellavel.ecm.logger.ECMLogger;
import com.bellavel.ecm.utils.ContainerUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.commons.JcrUtils;

/**
 * Escribe y lee definiciones de indices lucene bajo /oak:index. Cada campo de Index, IndexRule,
 * RuleProperty, Agreggate y Tika es la propiedad o el nodo hijo del mismo nombre en la definicion.
 */
public class IndexManager {

	/**
	 * Parent of every definition written or read here; getNode throws if it does not exist.
	 */
	private static final String INDEX_PARENT_NODE = "/oak:index";
	private static final String UNSTRUCTURED_TYPE = "nt:unstructured";
	/**
	 * Name of the nt:file child of the tika node; createIndex writes it and getIndexes reads it
	 * back under the same name.
	 */
	private static final String TIKA_CONFIG_FILE = "config.xml";

	/**
	 * Used for every read and write; createIndex calls save on it, which also persists any other
	 * pending changes made on the same session.
	 */
	private final JackrabbitSession session;

	public IndexManager(JackrabbitSession session) {
		this.session = session;
	}

	/**
	 * Escribe la definicion /oak:index/&lt;nombre&gt; con cada campo asignado del indice y la guarda.
	 *
	 * @param index definicion del indice
	 */
	public void createIndex(Index index) {
		try {
			// A name clash reported as ItemExistsException is handled by the first catch,
			// separately from other repository errors.
			Node indexNode = session.getNode(INDEX_PARENT_NODE).addNode(index.getName(), "oak:QueryIndexDefinition");
			// These three are set directly, unlike the fields below that go through put and are
			// skipped when null.
			indexNode.setProperty("type", index.getType());
			indexNode.setProperty("async", index.getAsync());
			indexNode.setProperty("compatVersion", index.getCompatVersion());
			put(indexNode, "evaluatePathRestrictions", index.getEvaluatePathRestrictions());
			put(indexNode, "includedPaths", index.getIncludedPaths());
			put(indexNode, "excludedPaths", index.getExcludedPaths());
			put(indexNode, "blobSize", index.getBlobSize());
			put(indexNode, "maxFieldLength", index.getMaxFieldLength());
			put(indexNode, "indexPath", index.getIndexPath());
			put(indexNode, "codec", index.getCodec());
			put(indexNode, "persistence", index.getPersistence());
			put(indexNode, "path", index.getPath());

			// indexRules is created only when the array is non-null; an empty array still produces
			// an empty indexRules node.
			if (index.getIndexRules() != null) {
				Node rulesNode = indexNode.addNode("indexRules", UNSTRUCTURED_TYPE);
				for (IndexRule rule : index.getIndexRules()) {
					// The rule node is named after the node type it applies to, for example
					// nt:base in createDefaultFullSearchIndex.
					Node ruleNode = rulesNode.addNode(rule.getName(), UNSTRUCTURED_TYPE);
					put(ruleNode, "inherited", rule.getInherited());
					put(ruleNode, "indexNodeName", rule.getIndexNodeName());
					put(ruleNode, "includePropertyTypes", rule.getIncludePropertyTypes());
					if (rule.getProperties() != null) {
						Node propertiesNode = ruleNode.addNode("properties", UNSTRUCTURED_TYPE);
						for (RuleProperty property : rule.getProperties()) {
							// propNode names the child node and name becomes its property, for
							// example a node allProps with name ".*".
							Node propertyNode = propertiesNode.addNode(property.getPropNode(), UNSTRUCTURED_TYPE);
							put(propertyNode, "name", property.getName());
							put(propertyNode, "boost", property.getBoost());
							put(propertyNode, "index", property.getIndex());
							put(propertyNode, "useInExcerpt", property.getUseInExcerpt());
							put(propertyNode, "analyzed", property.getAnalyzed());
							put(propertyNode, "nodeScopeIndex", property.getNodeScopeIndex());
							put(propertyNode, "ordered", property.getOrdered());
							put(propertyNode, "isRegexp", property.getIsRegexp());
							put(propertyNode, "type", property.getType());
							put(propertyNode, "propertyIndex", property.getPropertyIndex());
							put(propertyNode, "nullCheckEnabled", property.getNullCheckEnabled());
							put(propertyNode, "excludeFromAggregation", property.getExcludeFromAggregation());
						}
					}
				}
			}

			if (index.getAgreggates() != null) {
				Node aggregatesNode = indexNode.addNode("aggregates", UNSTRUCTURED_TYPE);
				// Los includes se numeran por tipo agregado: include0, include1...
				Map<String, Integer> includes = new HashMap<>();
				for (Agreggate aggregate : index.getAgreggates()) {
					String typeName = aggregate.getAggregateNodeInclude();
					Node typeNode = JcrUtils.getOrAddNode(aggregatesNode, typeName, UNSTRUCTURED_TYPE);
					// merge returns the running count for this type, so the first aggregate of
					// nt:file gets include0 and a second gets include1. getOrAddNode reuses the
					// type node, and the map lives only for this call.
					int include = includes.merge(typeName, 1, Integer::sum) - 1;
					Node includeNode = typeNode.addNode("include" + include, UNSTRUCTURED_TYPE);
					put(includeNode, "path", aggregate.getPath());
					put(includeNode, "primaryType", aggregate.getPrimaryType());
					put(includeNode, "relativeNode", aggregate.getRelativeNode());
				}
			}

			Tika tika = index.getTika();
			if (tika != null) {
				Node tikaNode = indexNode.addNode("tika", UNSTRUCTURED_TYPE);
				put(tikaNode, "maxExtractLength", tika.getMaxExtractLength());
				if (tika.getData() != null) {
					// putFile stores the bytes as the nt:file child config.xml with type
					// application/xml; without data the tika node holds only maxExtractLength.
					JcrUtils.putFile(tikaNode, TIKA_CONFIG_FILE, "application/xml", new ByteArrayInputStream(tika.getData()));
				}
			}
			// Nothing is persisted before this single save, so a failure earlier leaves the
			// changes unsaved in the session's transient space.
			session.save();
		} catch (javax.jcr.ItemExistsException ex) {
			ECMLogger.mainLogger.error("Ya existe un indice con ese nombre: {}", index.getName(), ex);
			throw new com.bellavel.ecm.exception.RepositoryException(68, ex);
		} catch (RepositoryException ex) {
			ECMLogger.mainLogger.error("No se pudo crear el indice " + index.getName(), ex);
			throw new com.bellavel.ecm.exception.RepositoryException(69, ex);
		}
	}

	/**
	 * Lee los indices lucene de /oak:index.
	 *
	 * @return los indices
	 */
	public List<Index> getIndexes() {
		List<Index> result = new ArrayList<>();
		try {
			NodeIterator indexNodes = session.getNode(INDEX_PARENT_NODE).getNodes();
			while (indexNodes.hasNext()) {
				Node indexNode = indexNodes.nextNode();
				// Nodes of any other type are skipped, and so are nodes with no type property,
				// since string returns null and equals(null) is false.
				if (!EIndexType.LUCENE.getId().equals(string(indexNode, "type"))) {
					continue;
				}
				// type, async and compatVersion are not read back onto the Index here.
				Index index = new Index(indexNode.getName());
				index.setEvaluatePathRestrictions(bool(indexNode, "evaluatePathRestrictions"));
				index.setIncludedPaths(strings(indexNode, "includedPaths"));
				index.setExcludedPaths(strings(indexNode, "excludedPaths"));
				index.setBlobSize(number(indexNode, "blobSize"));
				index.setMaxFieldLength(number(indexNode, "maxFieldLength"));
				index.setIndexPath(string(indexNode, "indexPath"));
				index.setCodec(string(indexNode, "codec"));
				index.setPersistence(string(indexNode, "persistence"));
				index.setPath(string(indexNode, "path"));
				if (indexNode.hasNode("indexRules")) {
					index.setIndexRules(readRules(indexNode.getNode("indexRules")));
				}
				if (indexNode.hasNode("aggregates")) {
					index.setAgreggates(readAggregates(indexNode.getNode("aggregates")));
				}
				if (indexNode.hasNode("tika")) {
					Node tikaNode = indexNode.getNode("tika");
					// data stays null when the tika node has no config.xml child.
					byte[] data = null;
					if (tikaNode.hasNode(TIKA_CONFIG_FILE)) {
						// The stream is closed by try-with-resources; an IOException while reading
						// goes to the second catch.
						try (InputStream in = JcrUtils.readFile(tikaNode.getNode(TIKA_CONFIG_FILE))) {
							data = IOUtils.toByteArray(in);
						}
					}
					Tika tika = new Tika(data);
					tika.setMaxExtractLength(number(tikaNode, "maxExtractLength"));
					index.setTika(tika);
				}
				result.add(index);
			}
			// Empty when /oak:index holds no lucene definition.
			return result;
		} catch (RepositoryException ex) {
			ECMLogger.mainLogger.error("No se pudieron obtener los indices", ex);
			throw new com.bellavel.ecm.exception.RepositoryException(67, ex);
		} catch (IOException ex) {
			ECMLogger.mainLogger.error("Error I/O", ex);
			throw new com.bellavel.ecm.exception.RepositoryException(2, ex);
		}
	}

	/**
	 * Crea un indice de texto completo como el que se crea con cada repositorio: todas las
	 * propiedades de nt:base a nivel de nodo, nt:file agregando jcr:content, sin el almacen de
	 * versiones y con la configuracion de Tika.
	 *
	 * @param name nombre del indice
	 */
	public void createDefaultFullSearchIndex(String name) {
		Index index = new Index(name);
		// Nodes under the version storage are left out of this index.
		index.setExcludedPaths(new String[] { "/jcr:system/jcr:versionStorage" });
		// Written by createIndex as aggregates/nt:file/include0 with path jcr:content.
		index.setAgreggates(new Agreggate[] { new Agreggate("nt:file", "jcr:content") });
		RuleProperty allProps = new RuleProperty("allProps");
		allProps.setName(".*");
		allProps.setNodeScopeIndex(true);
		// With isRegexp set, the name ".*" matches every property name, and nodeScopeIndex indexes
		// each one at node level.
		allProps.setIsRegexp(true);
		IndexRule rule = new IndexRule("nt:base");
		rule.setProperties(new RuleProperty[] { allProps });
		index.setIndexRules(new IndexRule[] { rule });
		// The Tika configuration text is encoded as UTF-8 bytes for the config.xml file node.
		Tika tika = new Tika(ContainerUtils.readTikaConfig().getBytes(StandardCharsets.UTF_8));
		// Cast to Long so that put takes its Long branch and writes a long property rather than a
		// string.
		tika.setMaxExtractLength((long) ConfigFile.getTextExtractionMaxLength());
		index.setTika(tika);
		// A second call with the same name fails through the ItemExistsException path of
		// createIndex.
		createIndex(index);
	}

	/**
	 * Builds one IndexRule per child node, named after that child; a rule without a properties
	 * child keeps its properties unset.
	 */
	private static IndexRule[] readRules(Node rulesNode) throws RepositoryException {
		List<IndexRule> rules = new ArrayList<>();
		NodeIterator ruleNodes = rulesNode.getNodes();
		while (ruleNodes.hasNext()) {
			Node ruleNode = ruleNodes.nextNode();
			IndexRule rule = new IndexRule(ruleNode.getName());
			rule.setInherited(bool(ruleNode, "inherited"));
			rule.setIndexNodeName(bool(ruleNode, "indexNodeName"));
			rule.setIncludePropertyTypes(strings(ruleNode, "includePropertyTypes"));
			if (ruleNode.hasNode("properties")) {
				List<RuleProperty> properties = new ArrayList<>();
				NodeIterator propertyNodes = ruleNode.getNode("properties").getNodes();
				while (propertyNodes.hasNext()) {
					Node propertyNode = propertyNodes.nextNode();
					RuleProperty property = new RuleProperty(propertyNode.getName());
					property.setName(string(propertyNode, "name"));
					// Read as double, matching the Double branch that put uses on write.
					property.setBoost(propertyNode.hasProperty("boost") ? propertyNode.getProperty("boost").getDouble() : null);
					property.setIndex(bool(propertyNode, "index"));
					property.setUseInExcerpt(bool(propertyNode, "useInExcerpt"));
					property.setAnalyzed(bool(propertyNode, "analyzed"));
					property.setNodeScopeIndex(bool(propertyNode, "nodeScopeIndex"));
					property.setOrdered(bool(propertyNode, "ordered"));
					property.setIsRegexp(bool(propertyNode, "isRegexp"));
					property.setType(string(propertyNode, "type"));
					property.setPropertyIndex(bool(propertyNode, "propertyIndex"));
					property.setNullCheckEnabled(bool(propertyNode, "nullCheckEnabled"));
					property.setExcludeFromAggregation(bool(propertyNode, "excludeFromAggregation"));
					properties.add(property);
				}
				rule.setProperties(properties.toArray(new RuleProperty[0]));
			}
			rules.add(rule);
		}
		return rules.toArray(new IndexRule[0]);
	}

	/**
	 * Flattens the two levels: each type node name becomes the first constructor argument of every
	 * Agreggate under it, and the include node names themselves are not kept. The order follows
	 * the child order.
	 */
	private static Agreggate[] readAggregates(Node aggregatesNode) throws RepositoryException {
		List<Agreggate> aggregates = new ArrayList<>();
		NodeIterator typeNodes = aggregatesNode.getNodes();
		while (typeNodes.hasNext()) {
			Node typeNode = typeNodes.nextNode();
			NodeIterator includeNodes = typeNode.getNodes();
			while (includeNodes.hasNext()) {
				Node includeNode = includeNodes.nextNode();
				Agreggate aggregate = new Agreggate(typeNode.getName(), string(includeNode, "path"));
				aggregate.setPrimaryType(string(includeNode, "primaryType"));
				aggregate.setRelativeNode(bool(includeNode, "relativeNode"));
				aggregates.add(aggregate);
			}
		}
		return aggregates.toArray(new Agreggate[0]);
	}

	/**
	 * Asigna la propiedad solo si el valor no es nulo.
	 */
	private static void put(Node node, String name, Object value) throws RepositoryException {
		// Boolean, Long, Double and String[] keep their JCR types. Any other non-null value is
		// stored as its toString, so an Integer 5 becomes the string "5". A null value writes
		// nothing and leaves any existing property in place.
		if (value instanceof Boolean) {
			node.setProperty(name, (Boolean) value);
		} else if (value instanceof Long) {
			node.setProperty(name, (Long) value);
		} else if (value instanceof Double) {
			node.setProperty(name, (Double) value);
		} else if (value instanceof String[]) {
			node.setProperty(name, (String[]) value);
		} else if (value != null) {
			node.setProperty(name, value.toString());
		}
	}

	private static String string(Node node, String name) throws RepositoryException {
		// Returns null when the property is absent; getString converts other stored types to text.
		return node.hasProperty(name) ? node.getProperty(name).getString() : null;
	}

	private static Boolean bool(Node node, String name) throws RepositoryException {
		// A value that cannot be converted to boolean makes getBoolean throw ValueFormatException,
		// a RepositoryException.
		return node.hasProperty(name) ? node.getProperty(name).getBoolean() : null;
	}

	private static Long number(Node node, String name) throws RepositoryException {
		// Returns null when absent; a value that cannot be converted to long makes getLong throw a
		// RepositoryException subtype.
		return node.hasProperty(name) ? node.getProperty(name).getLong() : null;
	}

	private static String[] strings(Node node, String name) throws RepositoryException {
		if (!node.hasProperty(name)) {
			return null;
		}
		Property property = node.getProperty(name);
		// A single-valued property becomes a one-element array, so includedPaths "/content" reads
		// back as {"/content"}.
		if (!property.isMultiple()) {
			return new String[] { property.getString() };
		}
		Value[] values = property.getValues();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].getString();
		}
		return result;
	}
}
