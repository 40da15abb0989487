/*
 * Wraps a node type's supertype names as a JAXB element.
 */
package com.bellavel.ecm.nodetype.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class XMLSuperTypesCollection
{

    private final List<String> superType = new ArrayList<String>();

    public XMLSuperTypesCollection()
    {

    }

    public List<String> getSuperType()
    {
        return superType;
    }

    public void setSuperType(List<String> superType)
    {
        // Clears the same final list and copies into it, so lists obtained earlier stay current;
        // null yields an empty list.
        this.superType.clear();
        if (superType != null)
        {
            this.superType.addAll(superType);
        }
    }

}
