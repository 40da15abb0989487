/*
 * Serializable value object that carries a repository node between callers and the managers.
 * createDataNode seeds the name, type name and file flag from an MPNodeType; everything else comes
 * from setters or from writing into the mixin, properties and dataTypesProperties collections.
 * Those collections are handed out by their getters as the live instances, so callers change them
 * in place.
 */
package com.bellavel.ecm.node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Datos de un nodo del repositorio: identificacion, tipo, propiedades y, para los archivos, los
 * datos del contenido.
 */
public class MPDataNode implements Serializable
{

    /**
     * Fixed at 1, so serialized forms match only while the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String identifier;

    private String name;

    /**
     * Filled separately from parent; toString prints this value, not parent.
     */
    private String absolutePath;

    /**
     * Ruta del nodo padre; null para la raiz.
     */
    private String parent;

    private String nodeType;

    private String nodeVersion;

    /**
     * Copied from MPNodeType.isFile by createDataNode; false for a node built with the no-argument
     * constructor.
     */
    private boolean file;

    private boolean ocr;

    private String mimeType;

    private String contentFileName;

    /**
     * Defaults to 0 until set.
     */
    private long contentSize;

    /**
     * Starts empty rather than null, so getMixin can be added to directly.
     */
    private List<String> mixin = new ArrayList<String>();

    /**
     * Valores de las propiedades por nombre.
     */
    private Map<String, Object> properties = new HashMap<String, Object>();

    /**
     * Nombre del tipo de cada propiedad, por ejemplo "STRING".
     */
    private Map<String, String> dataTypesProperties = new HashMap<String, String>();

    /**
     * Crea un nodo nuevo del tipo indicado, sin propiedades.
     *
     * @param name Nombre del nodo
     * @param type Tipo del nodo
     * @return el nodo
     */
    public static MPDataNode createDataNode(String name, MPNodeType type)
    {
        MPDataNode dataNode = new MPDataNode();
        dataNode.setName(name);
        // Only the type name is stored, not the MPNodeType, and a null type throws
        // NullPointerException here.
        dataNode.setNodeType(type.getNodeName());
        dataNode.setIsFile(type.isFile());
        return dataNode;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getAbsolutePath()
    {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath)
    {
        this.absolutePath = absolutePath;
    }

    public String getParent()
    {
        return parent;
    }

    public void setParent(String parent)
    {
        this.parent = parent;
    }

    public String getNodeType()
    {
        return nodeType;
    }

    public void setNodeType(String nodeType)
    {
        this.nodeType = nodeType;
    }

    public String getNodeVersion()
    {
        return nodeVersion;
    }

    public void setNodeVersion(String nodeVersion)
    {
        this.nodeVersion = nodeVersion;
    }

    public boolean isFile()
    {
        return file;
    }

    /**
     * Takes a Boolean but stores a primitive, so passing null throws NullPointerException on
     * unboxing.
     */
    public void setIsFile(Boolean file)
    {
        this.file = file;
    }

    public boolean isOcr()
    {
        return ocr;
    }

    public void setOcr(boolean ocr)
    {
        this.ocr = ocr;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public String getContentFileName()
    {
        return contentFileName;
    }

    public void setContentFileName(String contentFileName)
    {
        this.contentFileName = contentFileName;
    }

    public long getContentSize()
    {
        return contentSize;
    }

    public void setContentSize(long contentSize)
    {
        this.contentSize = contentSize;
    }

    public List<String> getMixin()
    {
        return mixin;
    }

    public Map<String, Object> getProperties()
    {
        // Returns the map itself, not a copy; a put through it changes this node, as in
        // getProperties().put("tema", ...).
        return properties;
    }

    public Map<String, String> getDataTypesProperties()
    {
        // Returns the map itself; keys are property names and values are type names.
        return dataTypesProperties;
    }

    @Override
    public String toString()
    {
        // Before absolutePath is set, a node of type acta prints as "null (acta)".
        return absolutePath + " (" + nodeType + ")";
    }
}
