package com.vmware.h4.cloud.model.projection;

/**
 * Projection for site and VAPP ID.
 */
public interface SiteVappIdProjection {
    /**
     * Read-only view giving the site and vApp ID without the entity.
     */
    String getSite();
    String getVappId();
}
