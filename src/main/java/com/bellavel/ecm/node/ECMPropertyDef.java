package com.bellavel.ecm.node;

/**
 * Manejo de las propiedades de los ECMNodeType
 */
public interface ECMPropertyDef
{

    /**
     * Gives the definition text; MPProperty returns one line starting with "- ".
     */
    public String toString();
}
