/*
 * Describes one property of a node type: an integer data type code, flags and an optional value,
 * rendered as a single definition line. Each instance fills its own map from the code constants to
 * their display names, and toString uses that map to print the type.
 */
package com.bellavel.ecm.node;

import java.io.Serializable;
import java.util.HashMap;

public class MPProperty implements
        ECMPropertyDef, Serializable
{

    private static final long serialVersionUID = -7457479342897542293L;

    public static final int STRING = 1;
    public static final int DATE = 5;
    public static final int BINARY = 2;
    public static final int DOUBLE = 4;
    public static final int DECIMAL = 12;
    public static final int LONG = 3;
    public static final int BOOLEAN = 6;
    public static final int NAME = 7;
    public static final int PATH = 8;
    public static final int UNDEFINED = 0;

    /**
     * Defaults to * until a name is set.
     */
    private String nombre = "*";

    /**
     * Must hold one of the constants above for toString to print a type name.
     */
    private int dataType = UNDEFINED;

    private boolean mandatory;

    private boolean autocreated;

    private boolean multiple;

    private String defaultValues;
    
    private String value;

    /**
     * Built anew for every instance in the constructor. A code missing from it, such as any value
     * other than the ten constants, is looked up as null and printed as (null).
     */
    private HashMap<Integer, String> types = new HashMap<Integer, String>();

    public MPProperty()
    {
        this.types.put(UNDEFINED, "UNDEFINED");
        this.types.put(STRING, "STRING");
        this.types.put(DATE, "DATE");
        this.types.put(BINARY, "BINARY");
        this.types.put(DOUBLE, "DOUBLE");
        this.types.put(DECIMAL, "DECIMAL");
        this.types.put(LONG, "LONG");
        this.types.put(BOOLEAN, "BOOLEAN");
        this.types.put(NAME, "NAME");
        this.types.put(PATH, "PATH");
    }

    public String getName()
    {
        return nombre;
    }

    public void setName(String name)
    {
        this.nombre = name;
    }

    public int getDataType()
    {
        return dataType;
    }

    public void setDataType(int dataType)
    {
        this.dataType = dataType;
    }

    public String getDefaultValues()
    {
        return defaultValues;
    }

    public void setDefaultValues(String defaultValues)
    {
        this.defaultValues = defaultValues;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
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

    public boolean isMultiple()
    {
        return multiple;
    }

    public void setMultiple(boolean multiple)
    {
        this.multiple = multiple;
    }

    @Override
    public String toString()
    {
        // Example: name prop1, type STRING, value x and mandatory gives - prop1 (STRING) = "x"
        // mandatory. The flags always appear in the order autocreated, mandatory, multiple.
        StringBuilder propText = new StringBuilder("- ");
        propText.append(this.getName() + " ");
        propText.append("(" + this.types.get(Integer.valueOf(this.getDataType())) + ")");
        // The value is wrapped in double quotes without escaping, and defaultValues is never
        // printed.
        if (this.value != null)
        {
            propText.append(" = \"" + this.value + "\"");
        }

        if (this.isAutocreated())
        {
            propText.append(" autocreated");
        }
        if (this.isMandatory())
        {
            propText.append(" mandatory");
        }
        if (this.isMultiple())
        {
            propText.append(" multiple");
        }
        return propText.toString();
    }
}
