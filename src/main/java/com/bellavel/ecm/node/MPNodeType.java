/*
 * Models a repository node type as mutable state and renders it as compact node-type definition
 * text. Properties and child node definitions live in maps keyed by name. These maps are filled
 * through addProperty and addChildNodes, or replaced wholesale. toString first writes a header
 * built from the name, the supertypes and the file and mixin flags, then walks both maps.
 */
package com.bellavel.ecm.node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a node type from the JCR repository
 */
public class MPNodeType implements Serializable
{

    private static final long serialVersionUID = 8920896093709603242L;

    private String nodeName;

    /**
     * Supertype names written after the > in toString; when this list is null or empty, the header
     * falls back to nt:file or nt:folder.
     */
    private List<String> parentDataTypes;

    private Map<String, MPProperty> properties = new HashMap<String, MPProperty>();

    /**
     * Comma-separated parent type names, used by the XML export to find descendant types; toString
     * does not read this field.
     */
    private String parent;

    private Map<String, ChildNodeProperty> childNodes = new HashMap<String, ChildNodeProperty>();

    /**
     * When true, toString uses nt:file as the default supertype and adds a mandatory fileName
     * property line.
     */
    private boolean file;

    private boolean mixin;

    public MPNodeType()
    {
    }

    /**
     * Agrega una MPProperty a las propiedades del nodo
     * 
     * @param prop MPProperty with attributes
     */
    public void addProperty(final MPProperty prop)
    {
        // Keyed by the property name, so adding a second property with the same name replaces the
        // first.
        this.properties.put(prop.getName(), prop);
    }

    /**
     * Agrega prop para childNodes a los atributos del nodo
     * 
     * @param prop ChildNodeProperty with the child node information
     */
    public void addChildNodes(final ChildNodeProperty prop)
    {
        // Follows the same rule as addProperty: a later child node definition with an existing
        // name replaces the earlier one.
        this.childNodes.put(prop.getName(), prop);
    }

    /**
     * Retorna los atributos de la instancia del nodo
     * 
     * @return HashMap with the properties of the node type in the following
     *         format {'name' : MPProperty}
     */
    public Map<String, MPProperty> getProperties()
    {
        // Returns the live map, not a copy, so entries put through it change this node type.
        return this.properties;
    }

    /**
     * Se setean las propiedades de tipo MPProperty
     * 
     * @param properties
     */
    public void setProperties(Map<String, MPProperty> properties)
    {
        this.properties = properties;
    }

    public String getParent()
    {
        return parent;
    }

    public void setParent(String parent)
    {
        this.parent = parent;
    }

    public Map<String, ChildNodeProperty> getChildNodes()
    {
        return childNodes;
    }

    public void setChildNodes(Map<String, ChildNodeProperty> childNodes)
    {
        this.childNodes = childNodes;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public void setNodeName(String nodeName)
    {
        this.nodeName = nodeName;
    }

    public boolean isFile()
    {
        return file;
    }

    public void setFile(boolean file)
    {
        this.file = file;
    }

    public boolean isMixin()
    {
        return mixin;
    }

    public void setMixin(boolean mixin)
    {
        this.mixin = mixin;
    }

    public List<String> getParentDataTypes()
    {
        return parentDataTypes;
    }

    public void setParentDataTypes(List<String> parents)
    {
        this.parentDataTypes = parents;
    }

    @Override
    public String toString()
    {
        // Requires nodeName to be set, since its prefix is checked with startsWith. Example:
        // nodeName hojaDeVida with supertypes cmis:document and expediente gives the header line
        // [hojaDeVida] > cmis:document,expediente, followed by one line per property.
        StringBuilder builder = new StringBuilder();
        String primary = "nt:folder";
        if (this.isFile())
        {
            primary = "nt:file";
        }
        // The namespace prefix is cmis only for names that start with cmis:, and mp otherwise.
        String prefix = "mp";
        if (this.nodeName.startsWith("cmis:"))
        {
            prefix = "cmis";
        }
        
        builder.append("<" + prefix + " = 'http://www.ecm-vendor.example/jcr'>");
        builder.append(System.lineSeparator());
        builder.append("[" + this.nodeName + "] > ");
        
        if (this.getParentDataTypes() != null && !this.getParentDataTypes().isEmpty())
        {
            // The separator is empty for the first name and a comma afterwards, so the list has no
            // leading or trailing comma.
            String comma = "";
            for (String parentDataType : this.getParentDataTypes()) 
            {
                builder.append(comma + parentDataType);
                comma = ",";
            }
        } 
        else
        {
            builder.append(primary);
        }
        if (this.isMixin())
        {
            builder.append(System.lineSeparator());
            builder.append("mixin");
        }

        // properties
        for (Map.Entry<String, MPProperty> props : this.properties.entrySet())
        {
            // Each property line comes from MPProperty.toString, in HashMap iteration order, which
            // is unspecified and may differ from insertion order.
            builder.append(System.lineSeparator());
            MPProperty currProp = props.getValue();
            builder.append(currProp.toString());
        }
        if (this.file)
        {
            builder.append(System.lineSeparator());
            // This line is fixed text, added even if the map already holds a fileName property.
            builder.append("- fileName (String) mandatory");
        }

        // childNodes
        for (Map.Entry<String, ChildNodeProperty> props : this.childNodes.entrySet())
        {
            // Child node lines come after all property lines, again in HashMap order.
            builder.append(System.lineSeparator());
            ChildNodeProperty currProp = props.getValue();
            builder.append(currProp.toString());
        }
        return builder.toString();
    }

    public static void main(String[] args)
    {
        MPNodeType type = new MPNodeType();
        type.setNodeName("hojaDeVida");
        ArrayList<String> superTypes = new ArrayList<String>(); 
        superTypes.add("cmis:document");
        superTypes.add("expediente");
        type.setParentDataTypes(superTypes);
        MPProperty prop1 = new MPProperty();
        prop1.setName("prop1");
        prop1.setDataType(MPProperty.STRING);
        prop1.setMandatory(true);
        MPProperty prop2 = new MPProperty();
        prop2.setName("prop2");
        prop2.setDataType(MPProperty.LONG);
        type.getProperties().put(prop1.getName(), prop1);
        type.getProperties().put(prop2.getName(), prop2);
    }

}
