package com.brinorex.gxt.common;

/**
 * Maps one attribute of a source feature type to the attribute an operation writes.
 */
public class FieldMap {

    /** Attribute name in the source features. */
    public String source;

    /** Attribute name in the output features. */
    public String dest;

    /** Extra data of the mapping; the join operations keep the source AttributeDescriptor here. */
    public Object userData;
}
