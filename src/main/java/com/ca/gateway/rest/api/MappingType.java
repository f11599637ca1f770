/*
 * JAXB model of one bundle mapping. Attributes give the item type, the source id in the bundle,
 * the target id on the gateway, the requested action and the outcome fields, and an optional
 * Detail element follows.
 */
package com.ca.gateway.rest.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/** How one item of a bundle maps onto the gateway. */
@XmlAccessorType(XmlAccessType.FIELD)
public class MappingType {
    @XmlAttribute protected String type;
    @XmlAttribute protected String srcId;
    @XmlAttribute protected String targetId;
    @XmlAttribute protected String action;
    @XmlAttribute protected String actionTaken;
    @XmlAttribute protected String errorType;
    /**
     * Boxed Boolean, so an unset flag leaves the attribute out of the XML instead of writing
     * false.
     */
    @XmlAttribute protected Boolean failOnNew;
    @XmlAttribute protected Boolean failOnExisting;
    /**
     * The only child element; every other field is an attribute of Mapping.
     */
    @XmlElement(name = "Detail") protected String detail;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getSrcId() { return srcId; }
    public void setSrcId(String srcId) { this.srcId = srcId; }
    public String getTargetId() { return targetId; }
    public void setTargetId(String targetId) { this.targetId = targetId; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public Boolean getFailOnNew() { return failOnNew; }
    public void setFailOnNew(Boolean failOnNew) { this.failOnNew = failOnNew; }
    public Boolean getFailOnExisting() { return failOnExisting; }
    public void setFailOnExisting(Boolean failOnExisting) { this.failOnExisting = failOnExisting; }
}
