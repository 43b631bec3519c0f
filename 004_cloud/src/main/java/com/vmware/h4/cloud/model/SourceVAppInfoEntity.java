/*
 * Embeddable JPA value describing where a replicated vApp or template came from. It records the
 * source site, org, VDC id and name, vApp id, a template flag and the source catalog. It is stored
 * in the owning entity's table, with the site as an eager foreign key. toSourceInfo copies it into
 * the API SourceInfo, using the site entity's getSite value.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vm.SourceInfo;
import com.vmware.h4.cloud.peer.AbstractSiteEntity;

import java.util.UUID;

import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * Its columns live in the table of the entity that embeds it. The class has no table of its own.
 */
@Embeddable
public class SourceVAppInfoEntity {
    private String sourceOrg;
    private UUID sourceVdcId;
    private String sourceVdcName;

    private String vAppId;
    private boolean isTemplate;
    private String sourceCatalogId;
    private String sourceCatalogName;

    /**
     * Loaded eagerly together with the owner. The foreign key column is source_site.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_sourcesite"), name = "source_site")
    private AbstractSiteEntity source;

    public SourceVAppInfoEntity() {
    }

    /**
     * Takes the site first, then org and VDC, then the vApp and catalog details. The fields are
     * assigned in the same order.
     */
    public SourceVAppInfoEntity(AbstractSiteEntity sourceSite, String org, UUID vdcId, String vdcName,
                                String vAppId, boolean isTemplate, String sourceCatalogId, String sourceCatalogName) {
        this.source = sourceSite;
        this.sourceOrg = org;
        this.sourceVdcId = vdcId;
        this.sourceVdcName = vdcName;
        this.vAppId = vAppId;
        this.isTemplate = isTemplate;
        this.sourceCatalogId = sourceCatalogId;
        this.sourceCatalogName = sourceCatalogName;
    }

    public AbstractSiteEntity getSourceSite() {
        return this.source;
    }

    public String getVAppId() {
        return this.vAppId;
    }

    public void setSource(AbstractSiteEntity source) {
        this.source = source;
    }

    public void setVAppId(String vAppId) {
        this.vAppId = vAppId;
    }

    public String getSourceOrg() {
        return this.sourceOrg;
    }

    public void setOrg(String org) {
        this.sourceOrg = org;
    }

    public UUID getVdcId() {
        return this.sourceVdcId;
    }

    public void setVdcId(UUID vdcId) {
        this.sourceVdcId = vdcId;
    }

    public String getVdcName() {
        return this.sourceVdcName;
    }

    public void setVdcName(String vdcName) {
        this.sourceVdcName = vdcName;
    }

    /**
     * Boxes the primitive field, so it never returns null.
     */
    public Boolean getTemplate() {
        return this.isTemplate;
    }

    /**
     * The value is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    public void setTemplate(Boolean template) {
        this.isTemplate = template;
    }

    public String getSourceCatalogId() {
        return this.sourceCatalogId;
    }

    public void setSourceCatalogId(String sourceCatalogId) {
        this.sourceCatalogId = sourceCatalogId;
    }

    public String getSourceCatalogName() {
        return this.sourceCatalogName;
    }

    public void setSourceCatalogName(String sourceCatalogName) {
        this.sourceCatalogName = sourceCatalogName;
    }

    /**
     * Dereferences source, so a null source site throws NullPointerException. The template flag is
     * passed as the primitive value.
     */
    public SourceInfo toSourceInfo() {
        return new SourceInfo(this.source.getSite(),
                this.sourceOrg,
                this.sourceVdcId,
                this.sourceVdcName,
                this.vAppId,
                this.isTemplate,
                this.sourceCatalogId,
                this.sourceCatalogName);
    }
}
