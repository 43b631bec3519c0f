/*
 * Lists the two kinds of peer site, vcenter and vcloud.
 */
package com.vmware.h4.cloud.api.model.peer;

import io.swagger.annotations.ApiModel;

@ApiModel(description = "Enumeration representing the type of a peer site.")
public enum SiteType {
    vcenter, vcloud;
}
