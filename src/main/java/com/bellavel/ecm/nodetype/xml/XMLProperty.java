/*
 * JAXB root-element bean holding one property definition as plain fields, bound through its public
 * getter and setter pairs.
 */
package com.bellavel.ecm.nodetype.xml;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class XMLProperty
{

    private String name;

    /**
     * An int code; it stays 0 when the XML leaves it out.
     */
    private int dataType;

    /**
     * This flag and the autocreated and multiple flags stay false when absent from the XML.
     */
    private boolean mandatory;

    private boolean autocreated;

    /**
     * Held as a single String even when multiple is true.
     */
    private String defaultValues;

    private boolean multiple;

    private String value;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getDataType()
    {
        return dataType;
    }

    public void setDataType(int dataType)
    {
        this.dataType = dataType;
    }

    public boolean isMandatory()
    {
        return mandatory;
    }

    public void setMandatory(boolean mandatory)
    {
        this.mandatory = mandatory;
    }

    public boolean isAutocreated()
    {
        return autocreated;
    }

    public void setAutocreated(boolean autocreated)
    {
        this.autocreated = autocreated;
    }

    public String getDefaultValues()
    {
        return defaultValues;
    }

    public void setDefaultValues(String defaultValues)
    {
        this.defaultValues = defaultValues;
    }

    public boolean isMultiple()
    {
        return multiple;
    }

    public void setMultiple(boolean multiple)
    {
        this.multiple = multiple;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

}
