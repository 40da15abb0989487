/*
 * JAXB root-element bean pairing a name with a node type name, bound through its public getter and
 * setter pairs.
 */
package com.bellavel.ecm.nodetype.xml;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class XMLReference
{

    private String name;

    private String nodeType;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getNodeType()
    {
        return nodeType;
    }

    public void setNodeType(String nodeType)
    {
        this.nodeType = nodeType;
    }

}
