/*
 * JPA entity storing one icon entry of a VM's OVF section: file reference, MIME type, height and
 * width, tied to its owning section row. The constructor copies fields from the API icon object
 * and toIcon rebuilds one, so icon data passes from API object to row and back unchanged. The id
 * and section link exist only on the database side.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vm.OvfSection;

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
@Table(name = "ovf_icon")
public class OvfIconEntity {

    /**
     * Id comes from the ovf_icon_id_seq database sequence; it stays 0 until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator="ovf_icon_seq_gen")
    @SequenceGenerator(name="ovf_icon_seq_gen", sequenceName="ovf_icon_id_seq")
    private int id;

    private String fileRef;
    private String mimeType;
    private int height;
    private int width;

    /**
     * Lazy and required: every icon must belong to a section, and the section row is loaded only
     * when accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_ovf_section"), nullable = false)
    private VmOvfSectionEntity ovfSection;

    public OvfIconEntity() { }

    /**
     * Copies the four icon fields and keeps the given section; the id is left for the sequence to
     * assign.
     */
    public OvfIconEntity(OvfSection.Icon icon, VmOvfSectionEntity ovfSection) {
        this.fileRef = icon.fileRef;
        this.mimeType = icon.mimeType;
        this.height = icon.height;
        this.width = icon.width;
        this.ovfSection = ovfSection;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFileRef() {
        return fileRef;
    }

    public void setFileRef(String fileRef) {
        this.fileRef = fileRef;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public VmOvfSectionEntity getOvfSection() {
        return ovfSection;
    }

    public void setOvfSection(VmOvfSectionEntity ovfSection) {
        this.ovfSection = ovfSection;
    }

    /**
     * Builds a fresh API icon from the stored fields; the id and owning section are not carried
     * over.
     */
    public OvfSection.Icon toIcon() {
        return new OvfSection.Icon(fileRef, mimeType, height, width);
    }

    @Override
    public String toString() {
        return "OvfIconEntity{" +
                "id=" + id +
                ", fileRef='" + fileRef + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", height=" + height +
                ", width=" + width +
                '}';
    }
}
