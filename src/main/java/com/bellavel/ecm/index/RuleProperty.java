/*
 * Describes how a single property is treated by an index rule. The property node is fixed at
 * construction, while the name, boost, type and a set of optional switches are set later through
 * plain accessors. Every setting uses a wrapper type, so any of them may stay null when it was
 * never set.
 */
package com.bellavel.ecm.index;

import java.io.Serializable;

public class RuleProperty implements Serializable
{

    /**
     * Final and set only by the constructor; it has a getter but, unlike name, no setter.
     */
    private final String propNode;

    private String name;

    /**
     * A Double rather than a double, so it is null until a boost is set.
     */
    private Double boost;

    /**
     * Each Boolean switch from here down starts out null, so readers must handle null as well as
     * true and false; unboxing one into a boolean without a check throws NullPointerException.
     */
    private Boolean index;

    private Boolean useInExcerpt;

    private Boolean analyzed;

    private Boolean nodeScopeIndex;

    private Boolean ordered;

    private Boolean isRegexp;

    private String type;

    private Boolean propertyIndex;

    private Boolean nullCheckEnabled;

    private Boolean excludeFromAggregation;

    public RuleProperty(String propNode)
    {
        super();
        this.propNode = propNode;
    }

    public String getPropNode()
    {
        return propNode;
    }

    public Boolean getExcludeFromAggregation()
    {
        return excludeFromAggregation;
    }

    public void setExcludeFromAggregation(Boolean excludeFromAggregation)
    {
        this.excludeFromAggregation = excludeFromAggregation;
    }

    /**
     * Unlike propNode, the name can change after construction, and it starts out null.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    public Double getBoost()
    {
        return boost;
    }

    public void setBoost(Double boost)
    {
        this.boost = boost;
    }

    public Boolean getIndex()
    {
        return index;
    }

    public void setIndex(Boolean index)
    {
        this.index = index;
    }

    public Boolean getUseInExcerpt()
    {
        return useInExcerpt;
    }

    public void setUseInExcerpt(Boolean useInExcerpt)
    {
        this.useInExcerpt = useInExcerpt;
    }

    public Boolean getAnalyzed()
    {
        return analyzed;
    }

    public void setAnalyzed(Boolean analyzed)
    {
        this.analyzed = analyzed;
    }

    public Boolean getNodeScopeIndex()
    {
        return nodeScopeIndex;
    }

    public void setNodeScopeIndex(Boolean nodeScopeIndex)
    {
        this.nodeScopeIndex = nodeScopeIndex;
    }

    public Boolean getOrdered()
    {
        return ordered;
    }

    public void setOrdered(Boolean ordered)
    {
        this.ordered = ordered;
    }

    public Boolean getIsRegexp()
    {
        return isRegexp;
    }

    public void setIsRegexp(Boolean isRegexp)
    {
        this.isRegexp = isRegexp;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public Boolean getPropertyIndex()
    {
        return propertyIndex;
    }

    public void setPropertyIndex(Boolean propertyIndex)
    {
        this.propertyIndex = propertyIndex;
    }

    public Boolean getNullCheckEnabled()
    {
        return nullCheckEnabled;
    }

    public void setNullCheckEnabled(Boolean nullCheckEnabled)
    {
        this.nullCheckEnabled = nullCheckEnabled;
    }

    public String getName()
    {
        return name;
    }

}
