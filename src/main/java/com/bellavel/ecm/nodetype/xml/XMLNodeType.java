/*
 * Mirrors a node type as a JAXB root element so it can be marshalled to and from XML. Supertypes,
 * child references and properties are held in wrapper collection objects. XmlUtils converts
 * between this class and MPNodeType.
 */
package com.bellavel.ecm.nodetype.xml;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class XMLNodeType
{

    private String name;

    /**
     * Comma-separated parent names; on export, XmlUtils narrows this to the parents that are
     * exported too.
     */
    private String parent;

    private boolean file;

    private boolean mixin;

    private XMLSuperTypesCollection superTypes = new XMLSuperTypesCollection();

    private XMLReferenceCollection references = new XMLReferenceCollection();

    private XMLPropertyCollection properties = new XMLPropertyCollection();

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getParent()
    {
        return parent;
    }

    public void setParent(String parent)
    {
        this.parent = parent;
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

    public XMLSuperTypesCollection getSuperTypes()
    {
        return superTypes;
    }

    public void setSuperTypes(XMLSuperTypesCollection superTypes)
    {
        this.superTypes = superTypes;
    }

    public XMLReferenceCollection getReferences()
    {
        return references;
    }

    public void setReferences(XMLReferenceCollection references)
    {
        this.references = references;
    }

    public XMLPropertyCollection getProperties()
    {
        return properties;
    }

    public void setProperties(XMLPropertyCollection properties)
    {
        this.properties = properties;
    }

}
