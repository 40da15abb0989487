package com.bellavel.ecm.node;

import java.io.Serializable;

/**
 * Relacion de nodo hijo de un tipo de nodo, impresa como una linea CND como "+ name (dataType)
 * multiple".
 */
public class ChildNodeProperty implements ECMPropertyDef, Serializable
{

    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * Tipo de nodo requerido para el hijo.
     */
    private String dataType;

    private String attributes;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDataType()
    {
        return dataType;
    }

    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }

    public void setAttributes(String attributes)
    {
        this.attributes = attributes;
    }

    @Override
    public String toString()
    {
        StringBuilder childText = new StringBuilder("+ ");
        childText.append(this.name + " (" + this.dataType + ")");
        if (this.attributes != null && !this.attributes.isEmpty())
        {
            childText.append(" " + this.attributes);
        }
        return childText.toString();
    }
}
