/*
 * Carries a byte array fixed at construction together with an optional maximum extract length, and
 * can be serialized for transfer.
 */
package com.bellavel.ecm.index;

import java.io.Serializable;

public class Tika implements Serializable
{

    private static final long serialVersionUID = -3055499371465693551L;

    /**
     * Stays null until set, which leaves the limit unspecified.
     */
    private Long maxExtractLength;

    private final byte[] data;

    public Tika(byte[] data)
    {
        super();
        this.data = data;
    }

    public Long getMaxExtractLength()
    {
        return maxExtractLength;
    }

    public void setMaxExtractLength(Long maxExtractLength)
    {
        this.maxExtractLength = maxExtractLength;
    }

    public byte[] getData()
    {
        return data;
    }

}
