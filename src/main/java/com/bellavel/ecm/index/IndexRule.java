/*
 * Holds one named index rule as a serializable value object: the name is fixed at construction,
 * and the flags and arrays are filled in afterwards through setters and read back through getters.
 */
package com.bellavel.ecm.index;

import java.io.Serializable;

public class IndexRule implements Serializable
{

    private static final long serialVersionUID = -6098317565534961644L;

    private final String name;

    /**
     * Boolean wrappers rather than primitives, so this flag and indexNodeName can stay null when
     * never set, which is distinct from false.
     */
    private Boolean inherited;

    private Boolean indexNodeName;

    private String[] includePropertyTypes;

    /**
     * The arrays are stored and returned by reference, so a caller that changes an array
     * afterwards also changes this rule.
     */
    private RuleProperty[] properties;

    public IndexRule(String name)
    {
        super();
        this.name = name;
    }

    public RuleProperty[] getProperties()
    {
        return properties;
    }

    public void setProperties(RuleProperty[] properties)
    {
        this.properties = properties;
    }

    public Boolean getInherited()
    {
        return inherited;
    }

    public void setInherited(Boolean inherited)
    {
        this.inherited = inherited;
    }

    public Boolean getIndexNodeName()
    {
        return indexNodeName;
    }

    public void setIndexNodeName(Boolean indexNodeName)
    {
        this.indexNodeName = indexNodeName;
    }

    public String[] getIncludePropertyTypes()
    {
        return includePropertyTypes;
    }

    public void setIncludePropertyTypes(String[] includePropertyTypes)
    {
        this.includePropertyTypes = includePropertyTypes;
    }

    public String getName()
    {
        return name;
    }

}
