/*
 * JPA entity storing one OVF property of a VM's OVF section: key, type, qualifiers, flags, value,
 * a localized label, description and category, plus an ordered list of per-configuration values
 * kept as child rows. The constructor flattens each message into a msgId column and a value
 * column, and toProperty reverses this, rebuilding a message only when either column is set. Child
 * value configurations are owned by this row: they are created with a back-reference to it and are
 * saved and deleted along with it.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vm.OvfSection;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "ovf_property")
public class OvfPropertyEntity {

    /**
     * Id comes from the ovf_property_id_seq sequence and stays 0 until persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator="ovf_property_seq_gen")
    @SequenceGenerator(name="ovf_property_seq_gen", sequenceName="ovf_property_id_seq")
    private int id;

    private String key;
    private String type;
    private String qualifiers;
    private Boolean isUserConfigurable;

    /**
     * Allows values up to 65535 characters rather than the provider's default column length.
     */
    @Column(length = 65535)
    private String value;

    /**
     * Cascade ALL with orphanRemoval means saving or deleting this property does the same to its
     * value configurations, and dropping one from the list deletes its row. An empty OrderBy sorts
     * the children by their primary key when loaded.
     */
    @OneToMany(mappedBy = "ovfProperty", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy
    private List<OvfValueConfigurationEntity> valueConfigurations;

    /**
     * Also decides whether toString masks the value.
     */
    private Boolean isPassword;
    private String labelMsgId;
    private String labelValue;
    private String descriptionMsgId;

    /**
     * Description text may be up to 2000 characters.
     */
    @Column(length = 2000)
    private String descriptionValue;

    private String categoryMsgId;
    private String categoryValue;

    /**
     * Required lazy link to the owning section; the section is fetched only when accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_ovf_section"), nullable = false)
    private VmOvfSectionEntity ovfSection;

    public OvfPropertyEntity() { }

    /**
     * The incoming valueConfigurations list is streamed directly, so it must be non-null; label,
     * description and category may each be null.
     */
    public OvfPropertyEntity(OvfSection.Property property, VmOvfSectionEntity ovfSection) {
        this.key = property.key;
        this.type = property.type;
        this.qualifiers = property.qualifiers;
        this.isUserConfigurable = property.isUserConfigurable;
        this.value = property.value;
        // Each child gets this entity as its parent, which sets the foreign key side that the
        // mappedBy on valueConfigurations relies on.
        this.valueConfigurations = property.valueConfigurations.stream()
                .map(x -> new OvfValueConfigurationEntity(x, this))
                .collect(Collectors.toList());
        this.isPassword = property.isPassword;
        // A null label leaves both label columns null, which toProperty turns back into a null
        // label; description and category below work the same way.
        if (property.label != null) {
            this.labelMsgId = property.label.msgId;
            this.labelValue = property.label.value;
        }
        if (property.description != null) {
            this.descriptionMsgId = property.description.msgId;
            this.descriptionValue = property.description.value;
        }
        if (property.category != null) {
            this.categoryMsgId = property.category.msgId;
            this.categoryValue = property.category.value;
        }
        this.ovfSection = ovfSection;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getQualifiers() {
        return qualifiers;
    }

    public void setQualifiers(String qualifiers) {
        this.qualifiers = qualifiers;
    }

    public boolean isUserConfigurable() {
        return isUserConfigurable;
    }

    public void setUserConfigurable(Boolean userConfigurable) {
        isUserConfigurable = userConfigurable;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<OvfValueConfigurationEntity> getValueConfigurations() {
        return valueConfigurations;
    }

    public void setValueConfigurations(List<OvfValueConfigurationEntity> valueConfigurations) {
        this.valueConfigurations = valueConfigurations;
    }

    public boolean isPassword() {
        return isPassword;
    }

    public void setPassword(Boolean password) {
        isPassword = password;
    }

    public String getLabelMsgId() {
        return labelMsgId;
    }

    public void setLabelMsgId(String labelMsgId) {
        this.labelMsgId = labelMsgId;
    }

    public String getLabelValue() {
        return labelValue;
    }

    public void setLabelValue(String labelValue) {
        this.labelValue = labelValue;
    }

    public String getDescriptionMsgId() {
        return descriptionMsgId;
    }

    public void setDescriptionMsgId(String descriptionMsgId) {
        this.descriptionMsgId = descriptionMsgId;
    }

    public String getDescriptionValue() {
        return descriptionValue;
    }

    public void setDescriptionValue(String descriptionValue) {
        this.descriptionValue = descriptionValue;
    }

    public String getCategoryMsgId() {
        return categoryMsgId;
    }

    public void setCategoryMsgId(String categoryMsgId) {
        this.categoryMsgId = categoryMsgId;
    }

    public String getCategoryValue() {
        return categoryValue;
    }

    public void setCategoryValue(String categoryValue) {
        this.categoryValue = categoryValue;
    }

    public VmOvfSectionEntity getOvfSection() {
        return ovfSection;
    }

    public void setOvfSection(VmOvfSectionEntity ovfSection) {
        this.ovfSection = ovfSection;
    }

    /**
     * Example: labelMsgId null and labelValue "Name" give a label with a null msgId and "Name";
     * both null give no label at all, so a message never comes back as an empty pair.
     */
    public OvfSection.Property toProperty() {
        OvfSection.MessageType label = null;
        if (this.labelMsgId != null || this.labelValue != null) {
            label = new OvfSection.MessageType(this.labelMsgId, this.labelValue);
        }
        OvfSection.MessageType description = null;
        if (this.descriptionMsgId != null || this.descriptionValue != null) {
            description = new OvfSection.MessageType(this.descriptionMsgId, this.descriptionValue);
        }
        // Value configurations are converted in the list's stored order, keeping the key ordering
        // from loading.
        List<OvfSection.ValueConfiguration> values = this.valueConfigurations.stream()
                .map(OvfValueConfigurationEntity::toValueConfiguration)
                .collect(Collectors.toList());
        OvfSection.MessageType category = null;
        if (this.categoryMsgId != null || this.categoryValue != null) {
            category = new OvfSection.MessageType(this.categoryMsgId, this.categoryValue);
        }
        // The id and owning section are not part of the API property.
        return new OvfSection.Property(this.key, this.type, this.qualifiers, this.isUserConfigurable, this.value,
                values, this.isPassword, label, description, category);
    }

    @Override
    public String toString() {
        // The value is replaced by "****" only when isPassword is TRUE; a null or false flag
        // prints the real value.
        return "OvfPropertyEntity{" +
                "id=" + id +
                ", key='" + key + '\'' +
                ", type='" + type + '\'' +
                ", qualifiers='" + qualifiers + '\'' +
                ", isUserConfigurable=" + isUserConfigurable +
                ", value='" + (Boolean.TRUE.equals(isPassword) ? "****" : value) + '\'' +
                ", isPassword=" + isPassword +
                ", labelMsgId='" + labelMsgId + '\'' +
                ", labelValue='" + labelValue + '\'' +
                ", descriptionMsgId='" + descriptionMsgId + '\'' +
                ", descriptionValue='" + descriptionValue + '\'' +
                '}';
    }
}
