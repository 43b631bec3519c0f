/*
 * JPA entity holding one value-and-configuration pair of an OVF property, stored as a child row
 * under that property. The property creates these in its constructor and converts them back
 * through toValueConfiguration, so the value and configuration strings pass through unchanged. The
 * id and parent link live only in the database. Rows are saved and deleted through the parent's
 * cascade rather than on their own.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vm.OvfSection;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "ovf_value_configuration")
public class OvfValueConfigurationEntity {

    /**
     * Id comes from the ovf_value_configuration_id_seq sequence and stays 0 until persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator="ovf_value_configuration_seq_gen")
    @SequenceGenerator(name="ovf_value_configuration_seq_gen", sequenceName="ovf_value_configuration_id_seq")
    private int id;

    /**
     * Same 65535-character limit as the property's own value column.
     */
    @Column(length = 65535)
    private String value;
    private String configuration;

    /**
     * Owning side of the property's valueConfigurations list: this foreign key column is what
     * mappedBy="ovfProperty" on the parent refers to, and it may not be null, so every row needs a
     * property.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_ovf_property"), nullable = false)
    private OvfPropertyEntity ovfProperty;

    public OvfValueConfigurationEntity() { }

    /**
     * Stores the given parent as is; the row ends up under whichever property is passed here, not
     * under whichever list holds it.
     */
    public OvfValueConfigurationEntity(OvfSection.ValueConfiguration valueConfiguration, OvfPropertyEntity ovfProperty) {
        this.value = valueConfiguration.value;
        this.configuration = valueConfiguration.configuration;
        this.ovfProperty = ovfProperty;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public OvfPropertyEntity getOvfProperty() {
        return ovfProperty;
    }

    public void setOvfProperty(OvfPropertyEntity ovfProperty) {
        this.ovfProperty = ovfProperty;
    }

    /**
     * Rebuilds the API object from value and configuration only; the id and parent are dropped.
     */
    public OvfSection.ValueConfiguration toValueConfiguration() {
        return new OvfSection.ValueConfiguration(this.value, this.configuration);
    }

    @Override
    public String toString() {
        return "OvfValueConfigurationEntity{" +
                "id=" + id +
                ", value='" + value + '\'' +
                ", configuration='" + configuration + '\'' +
                '}';
    }
}
