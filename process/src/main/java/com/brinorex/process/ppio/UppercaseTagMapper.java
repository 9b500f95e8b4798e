/*
 * Wraps another XStream mapper and upper-cases each name it hands out for serialization, so the
 * wrapped mapper still chooses the names and this class only changes their case.
 */
package com.brinorex.process.ppio;

import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

/**
 * Writes every XML element name in upper case: the class aliases, the field names and the item
 * names of implicit collections.
 */
public class UppercaseTagMapper extends MapperWrapper {

    public UppercaseTagMapper(Mapper wrapped) {
        super(wrapped);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public String serializedClass(Class type) {
        return super.serializedClass(type).toUpperCase();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public String serializedMember(Class type, String memberName) {
        return super.serializedMember(type, memberName).toUpperCase();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public ImplicitCollectionMapping getImplicitCollectionDefForFieldName(Class itemType, String fieldName) {
        // A null mapping, or one with no item field name, is returned unchanged because there is
        // nothing to upper-case. Otherwise only the item name changes, so "point" becomes "POINT".
        // The field name, the item type and the key field still come from the wrapped mapping.
        final ImplicitCollectionMapping mapping = super.getImplicitCollectionDefForFieldName(itemType, fieldName);
        if (mapping == null || mapping.getItemFieldName() == null) {
            return mapping;
        }
        return new ImplicitCollectionMapping() {
            public String getFieldName() {
                return mapping.getFieldName();
            }

            public String getItemFieldName() {
                return mapping.getItemFieldName().toUpperCase();
            }

            public Class getItemType() {
                return mapping.getItemType();
            }

            public String getKeyFieldName() {
                return mapping.getKeyFieldName();
            }
        };
    }
}
