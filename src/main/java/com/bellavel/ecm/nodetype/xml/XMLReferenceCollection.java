/*
 * Wraps the child node references of one node type as a JAXB element.
 */
package com.bellavel.ecm.nodetype.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class XMLReferenceCollection
{

    private final List<XMLReference> reference = new ArrayList<XMLReference>();

    public XMLReferenceCollection()
    {

    }

    public List<XMLReference> getReference()
    {
        return reference;
    }

    public void setReference(List<XMLReference> reference)
    {
        // The held list is final, so this clears it and then copies the given entries in; a null
        // argument just empties it.
        this.reference.clear();
        if (reference != null)
        {
            this.reference.addAll(reference);
        }
    }

}
