// Stand-in for the data mover API model of a site: its id, name, description and whether it is the data mover's own.
package com.vmware.h4dm.api.model;

import java.util.UUID;

public class SiteInfo {
    public final UUID id;
    public final String name;
    public final String description;
    public final Boolean isLocal;

    public SiteInfo(UUID id, String name, String description, Boolean isLocal) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.isLocal = isLocal;
    }
}
