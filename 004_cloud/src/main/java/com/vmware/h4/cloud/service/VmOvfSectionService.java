/*
 * Reads and writes a VM's OVF product sections through a vCloud admin client, translating between
 * vCloud's ProductSectionType schema and the API's OvfSection model. getVmOvfSections fetches the
 * ProductSectionListType and converts it to the model; updateVmOvfSections converts the model back
 * and submits it, returning the vCloud task. The schema keeps categories and properties in one
 * flat mixed list. The writer groups properties by category and places each category message in
 * front of its group; the reader walks the list and tags each property with the last category it
 * saw. Null scalar fields map to null in both directions through the small create and convert
 * helpers.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.model.replication.vm.OvfSection;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.vcloud.api.rest.schema.ovf.CimString;
import com.vmware.vcloud.api.rest.schema.ovf.MsgType;
import com.vmware.vcloud.api.rest.schema.ovf.ProductSectionIcon;
import com.vmware.vcloud.api.rest.schema.ovf.ProductSectionProperty;
import com.vmware.vcloud.api.rest.schema.ovf.ProductSectionType;
import com.vmware.vcloud.api.rest.schema.ovf.PropertyConfigurationValueType;
import com.vmware.vcloud.api.rest.schema_v1_5.ProductSectionListType;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.client.VcloudClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmOvfSectionService {

    /**
     * Both public methods take an admin client from this connector and close it when the try block
     * ends.
     */
    @Autowired
    protected VcloudConnector vcloudConnector;

    /**
     * Conversion runs inside the try, so the client is still closed if converting the model
     * throws. The TaskType is returned whole rather than just its ID.
     */
    public TaskType updateVmOvfSections(List<OvfSection> vmOvfSections, String vmId) {
        try (VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
            ProductSectionListType ovfSections = convertToProductSectionList(vmOvfSections);
            return vcloud._updateVmOvfProperties(vmId, ovfSections);
        }
    }

    /**
     * Converts every product section the VM reports, in the order vCloud lists them.
     */
    public List<OvfSection> getVmOvfSections(String vmId) {
        try (VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
            ProductSectionListType currentOvfProperties = vcloud.getVmOvfProperties(vmId);
            return convertToVmOvfSections(currentOvfProperties);
        }
    }

    /**
     * Each OvfSection's icons, properties and valueConfigurations lists must be non-null, because
     * they are streamed directly. A null list throws NullPointerException.
     */
    private ProductSectionListType convertToProductSectionList(List<OvfSection> vmOvfSections) {
        ProductSectionListType productSectionListType = new ProductSectionListType();
        List<ProductSectionType> productSectionList = new ArrayList<>();
        for (OvfSection vmOvfSection : vmOvfSections) {
            // A null icon maps to a null entry that is kept in the list, not dropped.
            List<ProductSectionIcon> icons = vmOvfSection.icons.stream()
                    .map(this::createProductSectionIcon)
                    .collect(Collectors.toList());

            ProductSectionType productSectionType = new ProductSectionType();
            // createCimString returns null for null input, so absent URLs and versions stay unset
            // instead of becoming empty elements.
            productSectionType.setAppUrl(createCimString(vmOvfSection.appUrl));
            productSectionType.setFullVersion(createCimString(vmOvfSection.fullVersion));
            productSectionType.setProductUrl(createCimString(vmOvfSection.productUrl));
            productSectionType.setVendorUrl(createCimString(vmOvfSection.vendorUrl));
            productSectionType.setVersion(createCimString(vmOvfSection.version));

            productSectionType.setVendor(createMsgType(vmOvfSection.vendor));
            productSectionType.setProduct(createMsgType(vmOvfSection.product));

            // clazz, instance and required are copied as-is, with no wrapping.
            productSectionType.setClazz(vmOvfSection.clazz);
            productSectionType.setInstance(vmOvfSection.instance);

            productSectionType.setInfo(createMsgType(vmOvfSection.info));

            productSectionType.setRequired(vmOvfSection.required);

            // Categories are wrapped in Optional because Collectors.groupingBy throws
            // NullPointerException on a null key. Properties whose category is null land in the
            // Optional.empty() group.
            Map<Optional<OvfSection.MessageType>, List<OvfSection.Property>> propertiesByCategory = vmOvfSection.properties.stream()
                    .collect(Collectors.groupingBy(p -> Optional.ofNullable(p.category)));

            List<Object> properties = new ArrayList<>();
            // Each category message is written just before its own properties, which is the flat
            // layout getProperties reads back. The no-category group is written first, with no
            // category element in front of it.
            for (Optional<OvfSection.MessageType> category : propertiesByCategory.keySet().stream()
                    .sorted(Comparator.comparing(Optional::isPresent)).collect(Collectors.toList())) {
                // Example: properties a (no category), b (category X) and c (category X) produce
                // the list [a, X, b, c]. The sort only moves the empty group first; the named
                // categories keep the HashMap's iteration order, not their order in the input.
                category.ifPresent(messageType -> properties.add(createMsgType(messageType)));
                properties.addAll(propertiesByCategory.get(category).stream().map(this::createProductSectionProperty).collect(Collectors.toList()));
            }

            // categoryOrProperty is a mixed list of MsgType and ProductSectionProperty entries,
            // and getProperties relies on exactly that mix when reading back.
            productSectionType.getCategoryOrProperty().addAll(properties);
            productSectionType.getIcon().addAll(icons);

            productSectionList.add(productSectionType);
        }

        productSectionListType.getProductSection().addAll(productSectionList);
        return productSectionListType;
    }

    /**
     * Builds one OvfSection per product section. Icons copy fileRef, mimeType, height and width,
     * and missing CIM strings and messages become null.
     */
    private List<OvfSection> convertToVmOvfSections(ProductSectionListType productSectionListType) {
        List<OvfSection> vmOvfSections = new ArrayList<>();
        List<ProductSectionType> productSections = productSectionListType.getProductSection();
        for (ProductSectionType productSection : productSections) {
            MsgType product = productSection.getProduct();
            MsgType vendor = productSection.getVendor();
            List<OvfSection.Icon> icons = productSection.getIcon().stream()
                    .map(i -> new OvfSection.Icon(i.getFileRef(), i.getMimeType(), i.getHeight(), i.getWidth()))
                    .collect(Collectors.toList());

            MsgType info = productSection.getInfo();
            OvfSection vmOvfSection = new OvfSection(convertToMessageType(product),
                    convertToMessageType(vendor),
                    getCimStringValue(productSection.getVersion()),
                    getCimStringValue(productSection.getFullVersion()),
                    getCimStringValue(productSection.getProductUrl()),
                    getCimStringValue(productSection.getVendorUrl()),
                    getCimStringValue(productSection.getAppUrl()),
                    getProperties(productSection),
                    icons,
                    productSection.getClazz(),
                    productSection.getInstance(),
                    convertToMessageType(info),
                    productSection.isRequired());

            vmOvfSections.add(vmOvfSection);
        }
        return vmOvfSections;
    }

    private List<OvfSection.Property> getProperties(ProductSectionType productSection) {
        List<OvfSection.Property> properties = new ArrayList<>();

        // Starts with MessageType(null, null), not null. Properties that appear before any
        // category element therefore carry a category object with null msgid and value.
        OvfSection.MessageType currentCategory = new OvfSection.MessageType(null, null);
        for (Object entity : productSection.getCategoryOrProperty()) {
            // Any entry that is not a MsgType is cast to ProductSectionProperty, so another type
            // in the list would throw ClassCastException.
            if (entity instanceof MsgType) { // entity is category
                currentCategory = convertToMessageType((MsgType) entity);
            } else { // entity is property
                ProductSectionProperty productProperty = (ProductSectionProperty) entity;
                // Label and description are null-checked inline. Each value element becomes a
                // ValueConfiguration holding its value and configuration.
                OvfSection.Property property = new OvfSection.Property(productProperty.getKey(),
                        productProperty.getType(),
                        productProperty.getQualifiers(),
                        productProperty.isUserConfigurable(),
                        productProperty.getValueAttrib(),
                        productProperty.getValueElement().stream().map(v -> new OvfSection.ValueConfiguration(v.getValue(), v.getConfiguration())).collect(Collectors.toList()),
                        productProperty.isPassword(),
                        productProperty.getLabel() != null ? new OvfSection.MessageType(productProperty.getLabel().getMsgid(), productProperty.getLabel().getValue()) : null,
                        productProperty.getDescription() != null ? new OvfSection.MessageType(productProperty.getDescription().getMsgid(), productProperty.getDescription().getValue()) : null,
                        currentCategory);

                properties.add(property);
            }
        }

        return properties;
    }

    /**
     * Null input gives null, which leaves the optional OVF field unset rather than holding an
     * empty string.
     */
    private static CimString createCimString(String input) {
        if (input == null) {
            return null;
        }

        CimString cimString = new CimString();
        cimString.setValue(input);
        return cimString;
    }

    /**
     * Copies both msgid and value; a null message stays null so that unset vendor, product, info,
     * labels and categories are skipped.
     */
    private static MsgType createMsgType(OvfSection.MessageType vcdMessageType) {
        if (vcdMessageType == null) {
            return null;
        }

        MsgType msgType = new MsgType();
        msgType.setMsgid(vcdMessageType.msgId);
        msgType.setValue(vcdMessageType.value);

        return msgType;
    }

    /**
     * Returns null for a null entry, so a null in valueConfigurations becomes a null value
     * element.
     */
    private static PropertyConfigurationValueType createPropertyConfigurationValue(OvfSection.ValueConfiguration valueConfiguration) {
        if (valueConfiguration == null) {
            return null;
        }

        PropertyConfigurationValueType propertyConfigurationValue = new PropertyConfigurationValueType();
        propertyConfigurationValue.setValue(valueConfiguration.value);
        propertyConfigurationValue.setConfiguration(valueConfiguration.configuration);

        return propertyConfigurationValue;
    }

    /**
     * Instance method, unlike the other helpers, but it uses no instance state.
     */
    private ProductSectionIcon createProductSectionIcon(OvfSection.Icon icon) {
        if (icon == null) {
            return null;
        }

        ProductSectionIcon productSectionIcon = new ProductSectionIcon();
        productSectionIcon.setFileRef(icon.fileRef);
        productSectionIcon.setMimeType(icon.mimeType);
        productSectionIcon.setHeight(icon.height);
        productSectionIcon.setWidth(icon.width);
        return productSectionIcon;
    }

    /**
     * Maps each property field one to one. label and description go through createMsgType, so null
     * ones stay unset.
     */
    private ProductSectionProperty createProductSectionProperty(OvfSection.Property property) {
        ProductSectionProperty productSectionProperty = new ProductSectionProperty();
        productSectionProperty.setKey(property.key);
        productSectionProperty.setQualifiers(property.qualifiers);
        productSectionProperty.setType(property.type);
        productSectionProperty.setPassword(property.isPassword);
        productSectionProperty.setValueAttrib(property.value);

        List<PropertyConfigurationValueType> valueConfigurations = property.valueConfigurations.stream()
                .map(VmOvfSectionService::createPropertyConfigurationValue)
                .collect(Collectors.toList());

        productSectionProperty.getValueElement().addAll(valueConfigurations);
        productSectionProperty.setUserConfigurable(property.isUserConfigurable);
        productSectionProperty.setLabel(createMsgType(property.label));
        productSectionProperty.setDescription(createMsgType(property.description));

        return productSectionProperty;
    }

    /**
     * Reverse of createCimString: a missing element reads back as null.
     */
    private static String getCimStringValue(CimString cimString) {
        return cimString != null ? cimString.getValue() : null;
    }

    /**
     * Reverse of createMsgType: a missing message stays null and is not turned into an empty
     * MessageType.
     */
    private static OvfSection.MessageType convertToMessageType(MsgType msgType) {
        return msgType != null ? new OvfSection.MessageType(msgType.getMsgid(), msgType.getValue()) : null;
    }

}
