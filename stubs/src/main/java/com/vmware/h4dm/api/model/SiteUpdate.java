// Stand-in for the data mover API model SiteUpdate: new name and description of a data mover site.
package com.vmware.h4dm.api.model;

import java.util.List;
import java.util.Objects;

public class SiteUpdate {
    public final String name;
    public final String description;

    public SiteUpdate(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SiteUpdate that = (SiteUpdate) o;
        return Objects.equals(name, that.name) && Objects.equals(description, that.description);
    }

    @Override public int hashCode() { return Objects.hash(name, description); }

    @Override public String toString() { return "SiteUpdate{" + "name=" + name + ", description=" + description + "}"; }
}
