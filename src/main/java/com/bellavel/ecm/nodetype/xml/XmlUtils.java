package com.bellavel.ecm.nodetype.xml;

import com.bellavel.ecm.node.ChildNodeProperty;
import com.bellavel.ecm.node.MPNodeType;
import com.bellavel.ecm.node.MPProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlUtils
{

    private XmlUtils()
    {

    }

    /**
     * The parent string is not copied here; exportNodeType sets it afterwards, so a direct caller
     * gets a null parent. When parentDataTypes or the property or child maps are null, the result
     * keeps the empty collections that XMLNodeType starts with.
     */
    public static XMLNodeType fromDomain(MPNodeType domainNodeType)
    {
        if (domainNodeType == null)
        {
            return null;
        }
        XMLNodeType result = new XMLNodeType();
        result.setName(domainNodeType.getNodeName());
        result.setFile(domainNodeType.isFile());
        result.setMixin(domainNodeType.isMixin());

        XMLSuperTypesCollection superTypesCollection = new XMLSuperTypesCollection();
        if (domainNodeType.getParentDataTypes() != null)
        {
            List<String> parentDataTypes = new ArrayList<String>();
            for (String parentType : domainNodeType.getParentDataTypes()) 
            {
                parentDataTypes.add(parentType);
            }
            superTypesCollection.setSuperType(parentDataTypes);
            result.setSuperTypes(superTypesCollection);
        }

        XMLPropertyCollection propertyCollection = new XMLPropertyCollection();
        List<XMLProperty> xmlProperties = new ArrayList<XMLProperty>();
        if (domainNodeType.getProperties() != null)
        {
            Map<String, MPProperty> properties = domainNodeType.getProperties();
            // Properties come out in HashMap iteration order, so the XML order is not stable.
            for (Map.Entry<String, MPProperty> pro : properties.entrySet())
            {
                MPProperty value = pro.getValue();
                xmlProperties.add(XmlUtils.fromDomain(value));
            }
            propertyCollection.setProperty(xmlProperties);
            result.setProperties(propertyCollection);
        }

        List<XMLReference> xmlReferences = new ArrayList<XMLReference>();
        XMLReferenceCollection referenceCollection = new XMLReferenceCollection();
        if (domainNodeType.getChildNodes() != null)
        {
            Map<String, ChildNodeProperty> childNode = domainNodeType.getChildNodes();
            for (Map.Entry<String, ChildNodeProperty> pro : childNode.entrySet())
            {
                ChildNodeProperty value = pro.getValue();
                xmlReferences.add(XmlUtils.fromDomain(value));
            }
            referenceCollection.setReference(xmlReferences);
            result.setReferences(referenceCollection);
        }
        return result;
    }

    /**
     * Copies every field one to one, including defaultValues, which MPProperty.toString leaves
     * out.
     */
    public static XMLProperty fromDomain(MPProperty domainProperty)
    {
        if (domainProperty == null)
        {
            return null;
        }
        XMLProperty result = new XMLProperty();
        result.setName(domainProperty.getName());
        result.setDataType(domainProperty.getDataType());
        result.setMandatory(domainProperty.isMandatory());
        result.setAutocreated(domainProperty.isAutocreated());
        result.setDefaultValues(domainProperty.getDefaultValues());
        result.setMultiple(domainProperty.isMultiple());
        result.setValue(domainProperty.getValue());
        return result;
    }

    public static XMLReference fromDomain(ChildNodeProperty domainReference)
    {
        if (domainReference == null)
        {
            return null;
        }
        XMLReference result = new XMLReference();
        result.setName(domainReference.getName());
        result.setNodeType(domainReference.getDataType());
        return result;
    }

    /**
     * Returns an empty collection when nodeTypeName matches no type, because the lookup yields
     * null and nothing is gathered. If two types share a name, the later one in allNodeTypes is
     * the one found by name. Example, with allNodeTypes in the order A, B, C: A has no parent, B
     * has parent A, and C has parent A,X. Exporting A yields A, B and C, with C's parent trimmed
     * to A. Exporting B yields only B, with an empty parent.
     */
    public static XMLNodeTypeCollection exportNodeType(List<MPNodeType> allNodeTypes, String nodeTypeName)
    {
        Map<String, MPNodeType> nodeTypes = new HashMap<String, MPNodeType>();
        for (MPNodeType type : allNodeTypes)
        {
            nodeTypes.put(type.getNodeName(), type);
        }
        List<MPNodeType> nodeTypesToExport = getNodeTypesToExport(allNodeTypes, nodeTypes.get(nodeTypeName));
        XMLNodeTypeCollection result = new XMLNodeTypeCollection();
        List<XMLNodeType> xmlNodeTypes = new ArrayList<XMLNodeType>();
        for (MPNodeType type : nodeTypesToExport)
        {
            XMLNodeType xmlNodeType = XmlUtils.fromDomain(type);
            if (xmlNodeType != null)
            {
                // keep only parents that are exported too
                List<String> listParents = new ArrayList<String>();
                if (type.getParent() != null)
                {
                    // Splits on commas with no trimming, so A, X yields the name " X"; parent
                    // names must match type names exactly.
                    String[] parents = type.getParent().split(",");
                    for (String parent : parents)
                    {
                        // A parent name with no matching type gives null from the map, and null is
                        // never in the export list, so unknown parents are dropped as well.
                        if (!parent.isEmpty() && nodeTypesToExport.contains(nodeTypes.get(parent)))
                        {
                            listParents.add(parent);
                        }
                    }
                }
                // An empty list joins to an empty string, so a type whose parents were all dropped
                // gets an empty parent rather than null.
                xmlNodeType.setParent(String.join(",", listParents));
                xmlNodeTypes.add(xmlNodeType);
            }
        }
        result.setNodeType(xmlNodeTypes);
        return result;
    }

    /**
     * Builds an index from each parent name to the types that list it, then walks that index depth
     * first from nodeType. A type with several parents is filed under each of them.
     */
    private static List<MPNodeType> getNodeTypesToExport(List<MPNodeType> allNodeTypes, MPNodeType nodeType)
    {
        Map<String, List<MPNodeType>> nodeTypeChildren = new HashMap<String, List<MPNodeType>>();
        List<MPNodeType> result = new ArrayList<MPNodeType>();
        nodeTypeChildren.put("", new ArrayList<MPNodeType>());
        for (MPNodeType type : allNodeTypes)
        {
            String parentStr = type.getParent();
            // Types with no parent are filed in a separate bucket rather than under any parent
            // name.
            if (parentStr == null)
            {
                List<MPNodeType> children = nodeTypeChildren.get("");
                children.add(type);
            }
            else
            {
                List<MPNodeType> children;
                String[] parents = parentStr.split(",");
                for (String parent : parents)
                {
                    // Empty pieces, as from a leading or trailing comma, are skipped.
                    if (!parent.isEmpty())
                    {
                        if (nodeTypeChildren.containsKey(parent))
                        {
                            children = nodeTypeChildren.get(parent);
                        }
                        else
                        {
                            children = new ArrayList<MPNodeType>();
                            nodeTypeChildren.put(parent, children);
                        }
                        children.add(type);
                    }
                }
            }
        }

        addNodeTypeToExport(result, nodeType, nodeTypeChildren);
        return result;
    }

    /**
     * Adds nodeType and then, recursively, its children, in the order they appeared in
     * allNodeTypes. The contains check keeps a type reached through two parents from being listed
     * twice, but its subtree is still walked again. Parent links must therefore not form a cycle,
     * since a cycle recurses until the stack overflows. A null nodeType adds nothing.
     */
    private static void addNodeTypeToExport(List<MPNodeType> result, MPNodeType nodeType, Map<String, List<MPNodeType>> nodeTypeChildren)
    {
        if (nodeType != null)
        {
            if (!result.contains(nodeType))
            {
                result.add(nodeType);
            }
            List<MPNodeType> children = nodeTypeChildren.get(nodeType.getNodeName());
            if (children != null)
            {
                for (MPNodeType child : children)
                {
                    addNodeTypeToExport(result, child, nodeTypeChildren);
                }
            }

        }
    }

    /**
     * Relies on the supertype, property and reference collections being non-null, as XMLNodeType
     * initializes them. The maps are rebuilt keyed by name, so a repeated name keeps the last
     * entry, and null entries are skipped.
     */
    public static MPNodeType toDomain(XMLNodeType xmlNodeType)
    {
        if (xmlNodeType == null)
        {
            return null;
        }
        MPNodeType result = new MPNodeType();
        result.setNodeName(xmlNodeType.getName());
        result.setFile(xmlNodeType.isFile());
        result.setMixin(xmlNodeType.isMixin());
        result.setParent(xmlNodeType.getParent());

        // Copied into a new ArrayList so the domain type does not share the list owned by the XML
        // wrapper.
        result.setParentDataTypes(new ArrayList<String>(xmlNodeType.getSuperTypes().getSuperType()));

        Map<String, MPProperty> properties = new HashMap<String, MPProperty>();
        for (XMLProperty xmlProperty : xmlNodeType.getProperties().getProperty())
        {
            MPProperty property = XmlUtils.toDomain(xmlProperty);
            if (property != null)
            {
                properties.put(property.getName(), property);
            }
        }

        Map<String, ChildNodeProperty> references = new HashMap<String, ChildNodeProperty>();
        for (XMLReference xmlReference : xmlNodeType.getReferences().getReference())
        {
            ChildNodeProperty reference = XmlUtils.toDomain(xmlReference);
            if (reference != null)
            {
                references.put(reference.getName(), reference);
            }
        }
        result.setChildNodes(references);
        result.setProperties(properties);
        return result;
    }

    /**
     * Mirrors fromDomain(MPProperty); a null name in the XML replaces the * default with null.
     */
    public static MPProperty toDomain(XMLProperty xmlProperty)
    {
        if (xmlProperty == null)
        {
            return null;
        }
        MPProperty result = new MPProperty();
        result.setName(xmlProperty.getName());
        result.setDataType(xmlProperty.getDataType());
        result.setMandatory(xmlProperty.isMandatory());
        result.setAutocreated(xmlProperty.isAutocreated());
        result.setDefaultValues(xmlProperty.getDefaultValues());
        result.setMultiple(xmlProperty.isMultiple());
        result.setValue(xmlProperty.getValue());
        return result;
    }

    public static ChildNodeProperty toDomain(XMLReference xmlReference)
    {
        if (xmlReference == null)
        {
            return null;
        }
        ChildNodeProperty result = new ChildNodeProperty();
        result.setName(xmlReference.getName());
        result.setDataType(xmlReference.getNodeType());
        return result;
    }

    public static List<MPNodeType> importNodeTypes(XMLNodeTypeCollection nodeTypeCollection)
    {
        if (nodeTypeCollection == null)
        {
            return new ArrayList<MPNodeType>();
        }
        List<MPNodeType> result = new ArrayList<MPNodeType>();
        for (XMLNodeType xmlNodeType : nodeTypeCollection.getNodeType())
        {
            result.add(XmlUtils.toDomain(xmlNodeType));
        }
        return result;
    }

}
