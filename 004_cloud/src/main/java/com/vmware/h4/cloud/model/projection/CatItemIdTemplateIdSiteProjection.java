package com.vmware.h4.cloud.model.projection;

/**
 * Projection for VM replication source's site, catalog item ID, and template ID.
 */
public interface CatItemIdTemplateIdSiteProjection {
    /**
     * Each getter is filled from the query column with the matching name.
     */
    String getSite();
    String getCatalogItemId();
    String getTemplateId();
}
