// Stand-in for the data mover API model AboutInfo: what the data mover reports about itself; runtimeId changes on each restart.
package com.vmware.h4dm.api.model;

import java.util.List;
import java.util.Objects;

public class AboutInfo {
    public final String runtimeId;
    public final String version;

    public AboutInfo(String runtimeId, String version) {
        this.runtimeId = runtimeId;
        this.version = version;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AboutInfo that = (AboutInfo) o;
        return Objects.equals(runtimeId, that.runtimeId) && Objects.equals(version, that.version);
    }

    @Override public int hashCode() { return Objects.hash(runtimeId, version); }

    @Override public String toString() { return "AboutInfo{" + "runtimeId=" + runtimeId + ", version=" + version + "}"; }
}
