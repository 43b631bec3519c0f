/*
 * Immutable tree of product, vendor and property data carried as JSON: the outer section holds
 * localizable texts as MessageType pairs plus lists of Property and Icon entries, and each
 * Property may in turn hold a list of ValueConfiguration entries. Jackson builds every level
 * through its annotated constructor, binding nested objects and list elements by property name.
 * Each class compares and hashes its own fields, so two trees match level by level, with lists
 * compared element by element in order. Property.toString hides the value of password properties.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * Lists are kept as passed in, not copied, so final fixes only the reference; a caller that later
 * changes a list changes this section too.
 */
public class OvfSection {

    public final MessageType product;
    public final MessageType vendor;
    public final String version;
    public final String fullVersion;
    public final String productUrl;
    public final String vendorUrl;
    public final String appUrl;
    public final List<Property> properties;
    public final List<Icon> icons;
    /**
     * Named clazz because class is a Java keyword; the JSON key is also clazz, not class.
     */
    public final String clazz;
    public final String instance;
    public final MessageType info;
    /**
     * required is a boxed Boolean, so it can be null when the JSON omits it, which is distinct
     * from false.
     */
    public final Boolean required;

    /**
     * Assigns each argument unchanged; no field is checked, so any of them, including the lists,
     * may be null, and equals, hashCode and toString accept that.
     */
    @JsonCreator
    public OvfSection(@JsonProperty("product") MessageType product,
            @JsonProperty("vendor") MessageType vendor,
            @JsonProperty("version") String version,
            @JsonProperty("fullVersion") String fullVersion,
            @JsonProperty("productUrl") String productUrl, @JsonProperty("vendorUrl") String vendorUrl,
            @JsonProperty("appUrl") String appUrl,
            @JsonProperty("properties") List<Property> properties,
            @JsonProperty("icons") List<Icon> icons, @JsonProperty("clazz") String clazz,
            @JsonProperty("instance") String instance, @JsonProperty("info") MessageType info,
            @JsonProperty("required") Boolean required) {
        this.product = product;
        this.vendor = vendor;
        this.version = version;
        this.fullVersion = fullVersion;
        this.productUrl = productUrl;
        this.vendorUrl = vendorUrl;
        this.appUrl = appUrl;
        this.properties = properties;
        this.icons = icons;
        this.clazz = clazz;
        this.instance = instance;
        this.info = info;
        this.required = required;
    }

    /**
     * getClass() keeps subclasses from comparing equal. The lists are compared with List.equals,
     * so order matters: properties [a, b] does not equal [b, a].
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OvfSection that = (OvfSection) o;
        return required == that.required &&
                Objects.equals(product, that.product) &&
                Objects.equals(vendor, that.vendor) &&
                Objects.equals(version, that.version) &&
                Objects.equals(fullVersion, that.fullVersion) &&
                Objects.equals(productUrl, that.productUrl) &&
                Objects.equals(vendorUrl, that.vendorUrl) &&
                Objects.equals(appUrl, that.appUrl) &&
                Objects.equals(properties, that.properties) &&
                Objects.equals(icons, that.icons) &&
                Objects.equals(clazz, that.clazz) &&
                Objects.equals(instance, that.instance) &&
                Objects.equals(info, that.info);
    }

    /**
     * Covers the same thirteen fields equals compares; a list field hashes through its elements,
     * so each nested class needs a hashCode that matches its equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(product, vendor, version, fullVersion, productUrl,
                vendorUrl, appUrl, properties, icons, clazz, instance, info, required);
    }

    /**
     * Nested values print through their own toString, so Property entries come out with password
     * values already masked.
     */
    @Override
    public String toString() {
        return "OvfSection{" +
                "product=" + product +
                ", vendor=" + vendor +
                ", version='" + version + '\'' +
                ", fullVersion='" + fullVersion + '\'' +
                ", productUrl='" + productUrl + '\'' +
                ", vendorUrl='" + vendorUrl + '\'' +
                ", appUrl='" + appUrl + '\'' +
                ", properties=" + properties +
                ", icons=" + icons +
                ", clazz='" + clazz + '\'' +
                ", instance='" + instance + '\'' +
                ", info=" + info +
                ", required=" + required +
                '}';
    }

    /**
     * Pairs a message id with its text; used for product, vendor, info and each Property's label,
     * description and category. Both parts may be null, and equality needs both to match.
     */
    public static class MessageType {

        public final String msgId;
        public final String value;

        @JsonCreator
        public MessageType(@JsonProperty("msgId") String msgId,
                @JsonProperty("value") String value) {
            this.msgId = msgId;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MessageType that = (MessageType) o;
            return Objects.equals(msgId, that.msgId) &&
                    Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(msgId, value);
        }

        @Override
        public String toString() {
            return "MessageType{" +
                    "msgId='" + msgId + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }

    /**
     * One entry of the properties list. The flags are boxed Booleans, so each may be null when the
     * JSON omits it, and the constructor keeps valueConfigurations as passed in without copying.
     */
    public static class Property {

        public final String key;
        public final String type;
        public final String qualifiers;
        public final Boolean isUserConfigurable;
        public final String value;
        public final List<ValueConfiguration> valueConfigurations;
        public final Boolean isPassword;
        public final MessageType label;
        public final MessageType description;
        public final MessageType category;

        @JsonCreator
        public Property(@JsonProperty("key") String key,
                @JsonProperty("type") String type,
                @JsonProperty("qualifiers") String qualifiers,
                @JsonProperty("isUserConfigurable") Boolean isUserConfigurable,
                @JsonProperty("value") String value,
                @JsonProperty("valueConfigurations") List<ValueConfiguration> valueConfigurations,
                @JsonProperty("isPassword") Boolean isPassword,
                @JsonProperty("label") MessageType label,
                @JsonProperty("description") MessageType description,
                @JsonProperty("category") MessageType category) {

            this.key = key;
            this.type = type;
            this.qualifiers = qualifiers;
            this.isUserConfigurable = isUserConfigurable;
            this.value = value;
            this.valueConfigurations = valueConfigurations;
            this.isPassword = isPassword;
            this.label = label;
            this.description = description;
            this.category = category;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Property that = (Property) o;
            // Objects.equals compares the Boolean flags by value and treats two nulls as equal;
            // valueConfigurations is compared element by element in order.
            return Objects.equals(isUserConfigurable, that.isUserConfigurable) &&
                    Objects.equals(isPassword, that.isPassword) &&
                    Objects.equals(key, that.key) &&
                    Objects.equals(type, that.type) &&
                    Objects.equals(qualifiers, that.qualifiers) &&
                    Objects.equals(value, that.value) &&
                    Objects.equals(valueConfigurations, that.valueConfigurations) &&
                    Objects.equals(label, that.label) &&
                    Objects.equals(description, that.description) &&
                    Objects.equals(category, that.category);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, type, qualifiers, isUserConfigurable, value,
                    valueConfigurations, isPassword, label, description, category);
        }

        /**
         * value is replaced by **** only when isPassword is exactly Boolean.TRUE;
         * Boolean.TRUE.equals avoids unboxing, so a null isPassword neither throws nor masks. For
         * example isPassword=true with value "abc" prints value='****', while isPassword=null
         * prints value='abc'.
         */
        @Override
        public String toString() {
            return "Property{" +
                    "key='" + key + '\'' +
                    ", type='" + type + '\'' +
                    ", qualifiers='" + qualifiers + '\'' +
                    ", isUserConfigurable=" + isUserConfigurable +
                    ", value='" + (Boolean.TRUE.equals(isPassword) ? "****" : value) + '\'' +
                    ", isPassword=" + isPassword +
                    ", label=" + label +
                    ", description=" + description +
                    ", category=" + category +
                    '}';
        }
    }

    /**
     * height and width are primitive ints, so a JSON icon that leaves them out gets 0 under
     * Jackson's default settings rather than null.
     */
    public static class Icon {

        public final String fileRef;
        public final String mimeType;
        public final int height;
        public final int width;

        @JsonCreator
        public Icon(@JsonProperty("fileRef") String fileRef,
                @JsonProperty("mimeType") String mimeType, @JsonProperty("height") int height,
                @JsonProperty("width") int width) {
            this.fileRef = fileRef;
            this.mimeType = mimeType;
            this.height = height;
            this.width = width;
        }

        /**
         * Compares the two sizes with == first, then the file reference and MIME type null-safely.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Icon icon = (Icon) o;
            return height == icon.height &&
                    width == icon.width &&
                    Objects.equals(fileRef, icon.fileRef) &&
                    Objects.equals(mimeType, icon.mimeType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(fileRef, mimeType, height, width);
        }
    }

    /**
     * Pairs a value string with a configuration string; both must match for equality, and the hash
     * uses the same two fields.
     */
    public static class ValueConfiguration {

        public final String value;
        public final String configuration;

        @JsonCreator
        public ValueConfiguration(@JsonProperty("value") String value,
                @JsonProperty("configuration") String configuration) {
            this.value = value;
            this.configuration = configuration;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ValueConfiguration that = (ValueConfiguration) o;
            return Objects.equals(value, that.value) &&
                    Objects.equals(configuration, that.configuration);
        }

        @Override
        public int hashCode() {
            return Objects.hash(value, configuration);
        }
    }
}
