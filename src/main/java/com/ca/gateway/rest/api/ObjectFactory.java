/*
 * JAXB registry the context reads to learn the model's element names. Each @XmlElementDecl method
 * maps an element in the gateway namespace to a model class and wraps instances in a JAXBElement,
 * while the no-argument methods create plain instances.
 */
package com.ca.gateway.rest.api;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/** Creates the model objects and their XML elements. */
@XmlRegistry
public class ObjectFactory {
    /**
     * Must equal the namespace in package-info and the one objectToItem uses, or elements built
     * with it will not match the bound ones.
     */
    static final String NS = "urn:gateway-management";

    public Bundle createBundle() { return new Bundle(); }
    public Bundle.References createBundleReferences() { return new Bundle.References(); }
    public Bundle.Mappings createBundleMappings() { return new Bundle.Mappings(); }

    @XmlElementDecl(namespace = NS, name = "Bundle")
    public JAXBElement<Bundle> createBundle(Bundle value) {
        // Bundle also has @XmlRootElement, so it can be marshalled either bare or through this
        // wrapper.
        return new JAXBElement<>(new QName(NS, "Bundle"), Bundle.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Item")
    public JAXBElement<ItemReferenceType> createItem(ItemReferenceType value) {
        return new JAXBElement<>(new QName(NS, "Item"), ItemReferenceType.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Folder")
    public JAXBElement<FolderType> createFolder(FolderType value) {
        // FolderType has no root element of its own. Marshalling a folder therefore needs this
        // wrapper, and unmarshalling a Folder element yields a JAXBElement<FolderType>.
        return new JAXBElement<>(new QName(NS, "Folder"), FolderType.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Service")
    public JAXBElement<ServiceType> createService(ServiceType value) {
        return new JAXBElement<>(new QName(NS, "Service"), ServiceType.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "User")
    public JAXBElement<UserType> createUser(UserType value) {
        return new JAXBElement<>(new QName(NS, "User"), UserType.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Policy")
    public JAXBElement<PolicyType> createPolicy(PolicyType value) {
        return new JAXBElement<>(new QName(NS, "Policy"), PolicyType.class, value);
    }
}
