/*
 * Persists one OVF section of a replicated VM. The product, vendor and info message pairs are
 * flattened into separate msgId and value columns, and the section owns lists of OvfPropertyEntity
 * and OvfIconEntity children. The constructor flattens an API OvfSection and creates child
 * entities that point back here. toVmOvfSection rebuilds the pairs and converts each child back.
 * Both child lists load lazily, so reading them, including through toVmOvfSection, needs the
 * entity to still be managed or the lists to be already loaded.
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
@Table(name = "ovf_section")
public class VmOvfSectionEntity {

   /**
    * Generated from ovf_section_id_seq when the entity is persisted.
    */
   @Id
   @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ovf_section_seq_gen")
   @SequenceGenerator(name = "ovf_section_seq_gen", sequenceName = "ovf_section_id_seq")
   private int id;

   /**
    * A required lazy link to the owning replication, stored under the constraint name
    * fk_ovf_section_replication.
    */
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(foreignKey = @ForeignKey(name = "fk_ovf_section_replication"), nullable = false)
   private VmReplicationEntity replication;

   /**
    * Together with productValue, this column holds one OvfSection.MessageType pair. Both columns
    * are null when the source had no product.
    */
   private String productMsgId;
   private String productValue;

   private String vendorMsgId;
   private String vendorValue;

   private String version;
   private String fullVersion;
   /**
    * The three URL columns are widened to 2000 characters. The other String columns keep the JPA
    * default length of 255.
    */
   @Column(length = 2000)
   private String productUrl;
   @Column(length = 2000)
   private String vendorUrl;
   @Column(length = 2000)
   private String appUrl;

   @OneToMany(mappedBy = "ovfSection", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
   @OrderBy
   private List<OvfPropertyEntity> properties;

   /**
    * Icons follow the same ownership, lazy loading and id ordering as properties.
    */
   @OneToMany(mappedBy = "ovfSection", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
   @OrderBy
   private List<OvfIconEntity> icons;

   private String clazz;
   private String instance;

   private String infoMsgId;
   private String infoValue;

   /**
    * A boxed Boolean, so it can be null when the source did not set it.
    */
   private Boolean required;

   public VmOvfSectionEntity() {
   }

   /**
    * product, vendor and info are null-checked, but properties and icons are streamed directly, so
    * those two must be non-null lists (possibly empty).
    */
   public VmOvfSectionEntity(OvfSection vmOvfSection, VmReplicationEntity replication) {
      if (vmOvfSection.product != null) {
         productMsgId = vmOvfSection.product.msgId;
         productValue = vmOvfSection.product.value;
      }

      if (vmOvfSection.vendor != null) {
         vendorMsgId = vmOvfSection.vendor.msgId;
         vendorValue = vmOvfSection.vendor.value;
      }

      version = vmOvfSection.version;
      fullVersion = vmOvfSection.fullVersion;
      productUrl = vmOvfSection.productUrl;
      vendorUrl = vmOvfSection.vendorUrl;
      appUrl = vmOvfSection.appUrl;

      // Each child receives this as its parent, which sets the owning side so cascade can insert
      // the children with the correct foreign key.
      properties = vmOvfSection.properties.stream()
              .map(x -> new OvfPropertyEntity(x, this))
              .collect(Collectors.toList());
      icons = vmOvfSection.icons.stream()
              .map(x -> new OvfIconEntity(x, this))
              .collect(Collectors.toList());

      clazz = vmOvfSection.clazz;
      instance = vmOvfSection.instance;

      // When the source has no info, infoMsgId and infoValue stay null, and toVmOvfSection returns
      // info as null.
      if (vmOvfSection.info != null) {
         infoMsgId = vmOvfSection.info.msgId;
         infoValue = vmOvfSection.info.value;
      }
      required = vmOvfSection.required;

      this.replication = replication;
   }

   public int getId() {
      return id;
   }

   public void setId(int id) {
      this.id = id;
   }

   public VmReplicationEntity getReplication() {
      return replication;
   }

   public void setReplication(VmReplicationEntity replication) {
      this.replication = replication;
   }

   public String getProductMsgId() {
      return productMsgId;
   }

   public void setProductMsgId(String productMsgId) {
      this.productMsgId = productMsgId;
   }

   public String getProductValue() {
      return productValue;
   }

   public void setProductValue(String productValue) {
      this.productValue = productValue;
   }

   public String getVendorMsgId() {
      return vendorMsgId;
   }

   public void setVendorMsgId(String vendorMsgId) {
      this.vendorMsgId = vendorMsgId;
   }

   public String getVendorValue() {
      return vendorValue;
   }

   public void setVendorValue(String vendorValue) {
      this.vendorValue = vendorValue;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String getFullVersion() {
      return fullVersion;
   }

   public void setFullVersion(String fullVersion) {
      this.fullVersion = fullVersion;
   }

   public String getProductUrl() {
      return productUrl;
   }

   public void setProductUrl(String productUrl) {
      this.productUrl = productUrl;
   }

   public String getVendorUrl() {
      return vendorUrl;
   }

   public void setVendorUrl(String vendorUrl) {
      this.vendorUrl = vendorUrl;
   }

   public String getAppUrl() {
      return appUrl;
   }

   public void setAppUrl(String appUrl) {
      this.appUrl = appUrl;
   }

   public List<OvfPropertyEntity> getProperties() {
      return properties;
   }

   public void setProperties(List<OvfPropertyEntity> properties) {
      this.properties = properties;
   }

   public List<OvfIconEntity> getIcons() {
      return icons;
   }

   public void setIcons(List<OvfIconEntity> icons) {
      this.icons = icons;
   }

   public String getClazz() {
      return clazz;
   }

   public void setClazz(String clazz) {
      this.clazz = clazz;
   }

   public String getInstance() {
      return instance;
   }

   public void setInstance(String instance) {
      this.instance = instance;
   }

   public String getInfoMsgId() {
      return infoMsgId;
   }

   public void setInfoMsgId(String infoMsgId) {
      this.infoMsgId = infoMsgId;
   }

   public String getInfoValue() {
      return infoValue;
   }

   public void setInfoValue(String infoValue) {
      this.infoValue = infoValue;
   }

   /**
    * Returns the boxed value and may return null. setRequired takes a primitive, so that setter
    * cannot store null.
    */
   public Boolean isRequired() {
      return required;
   }

   public void setRequired(boolean required) {
      this.required = required;
   }

   /**
    * Runs the lazily loaded properties and icons through toProperty and toIcon. Both lists must be
    * loadable or already loaded, and non-null.
    */
   public OvfSection toVmOvfSection() {
      OvfSection.MessageType product = null;
      // The pair is rebuilt when msgId or value is present. A pair with both null comes back as
      // null.
      if (productMsgId != null || productValue != null) {
         product = new OvfSection.MessageType(productMsgId, productValue);
      }
      OvfSection.MessageType vendor = null;
      if (vendorMsgId != null || vendorValue != null) {
         vendor = new OvfSection.MessageType(vendorMsgId, vendorValue);
      }
      OvfSection.MessageType info = null;
      if (infoMsgId != null || infoValue != null) {
         info = new OvfSection.MessageType(infoMsgId, infoValue);
      }
      // The arguments are positional and several adjacent ones are Strings, so their order must
      // follow the OvfSection constructor exactly.
      return new OvfSection(
              product,
              vendor,
              version,
              fullVersion,
              productUrl,
              vendorUrl,
              appUrl,
              properties.stream().map(OvfPropertyEntity::toProperty).collect(Collectors.toList()),
              icons.stream().map(OvfIconEntity::toIcon).collect(Collectors.toList()),
              clazz,
              instance,
              info,
              required);
   }

   @Override
   public String toString() {
      // Does not read replication, properties or icons, so printing never triggers a lazy load and
      // cannot fail on a missing parent.
      return "VmOvfSectionEntity{" +
              "id=" + id +
              ", productMsgId='" + productMsgId + '\'' +
              ", productValue='" + productValue + '\'' +
              ", vendorMsgId='" + vendorMsgId + '\'' +
              ", vendorValue='" + vendorValue + '\'' +
              ", version='" + version + '\'' +
              ", fullVersion='" + fullVersion + '\'' +
              ", productUrl='" + productUrl + '\'' +
              ", vendorUrl='" + vendorUrl + '\'' +
              ", appUrl='" + appUrl + '\'' +
              ", clazz='" + clazz + '\'' +
              ", instance='" + instance + '\'' +
              ", infoMsgId='" + infoMsgId + '\'' +
              ", infoValue='" + infoValue + '\'' +
              ", required=" + required +
              '}';
   }
}
