/*
 * JAXB root for a List document of item references, which is what listing a resource's items
 * returns.
 */
package com.ca.gateway.rest.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** A list of items. */
@XmlRootElement(name = "List")
@XmlAccessorType(XmlAccessType.FIELD)
public class ItemsListReferenceType {
    @XmlElement(name = "Item")
    protected List<ItemReferenceType> item;

    public List<ItemReferenceType> getItem() {
        // The list is created lazily, so an empty List element still gives an empty list that can
        // be written to.
        if (item == null) item = new ArrayList<>();
        return item;
    }
}
