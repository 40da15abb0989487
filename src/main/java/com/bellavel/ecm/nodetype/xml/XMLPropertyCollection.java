/*
 * Wraps the property list of one node type as a JAXB element.
 */
package com.bellavel.ecm.nodetype.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class XMLPropertyCollection
{

    private final List<XMLProperty> property = new ArrayList<XMLProperty>();

    public XMLPropertyCollection()
    {

    }

    public List<XMLProperty> getProperty()
    {
        return property;
    }

    public void setProperty(List<XMLProperty> property)
    {
        // Clears and refills the final list rather than swapping it, so a list obtained earlier
        // from getProperty stays current; null gives an empty list.
        this.property.clear();
        if (property != null)
        {
            this.property.addAll(property);
        }
    }

}
