/*
 * Wraps a list of XMLNodeType as a JAXB root element; this is the unit that XmlUtils exports and
 * imports.
 */
package com.bellavel.ecm.nodetype.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class XMLNodeTypeCollection
{

    private final List<XMLNodeType> nodeType = new ArrayList<XMLNodeType>();

    public XMLNodeTypeCollection()
    {

    }

    public List<XMLNodeType> getNodeType()
    {
        return nodeType;
    }

    public void setNodeType(List<XMLNodeType> nodeType)
    {
        // Copies into the final list instead of replacing it; a null argument leaves the list
        // empty.
        this.nodeType.clear();
        if (nodeType != null)
        {
            this.nodeType.addAll(nodeType);
        }
    }

}
