/*
 * Describes one replicator service for telemetry: its id, site, API endpoint and version,
 * maintenance and online flags, a RelationModel link to a manager, an actual site name and an
 * on-premises flag. The object is immutable. sanitize returns a copy in which id, site, apiUrl and
 * the manager link go through the TelemetryHelper, while the other fields are copied unchanged.
 * equals and hashCode cover all nine fields, and managerId is compared through RelationModel's own
 * equals.
 */
package com.vmware.h4.common.telemetry.model;

import com.vmware.h4.common.telemetry.RelationModel;
import com.vmware.h4.common.telemetry.TelemetryData;
import com.vmware.h4.common.telemetry.TelemetryHelper;

import java.util.Objects;

public class ReplicatorServiceData implements TelemetryData {
    public final String id;
    public final String site;
    public final String apiUrl;
    public final String apiVersion;
    public final boolean isInMaintenanceMode;
    public final boolean isOnline;
    /**
     * A relation object rather than a plain string, so its equality and sanitizing come from
     * RelationModel itself.
     */
    public final RelationModel managerId;
    /**
     * Kept apart from site: sanitize transforms site but copies actualSite unchanged.
     */
    public final String actualSite;
    public final boolean isOnprem;

    public ReplicatorServiceData(
            final String id,
            final String site,
            final String apiUrl,
            final String apiVersion,
            final boolean isInMaintenanceMode,
            final boolean isOnline,
            final RelationModel managerId,
            final String actualSite,
            final boolean isOnprem) {
        this.id = id;
        this.site = site;
        this.apiUrl = apiUrl;
        this.apiVersion = apiVersion;
        this.isInMaintenanceMode = isInMaintenanceMode;
        this.isOnline = isOnline;
        this.managerId = managerId;
        this.actualSite = actualSite;
        this.isOnprem = isOnprem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReplicatorServiceData that = (ReplicatorServiceData) o;
        // Reference fields use Objects.equals, so a null matches only another null. managerId
        // equality depends on RelationModel's equals.
        return isInMaintenanceMode == that.isInMaintenanceMode &&
                isOnline == that.isOnline &&
                Objects.equals(id, that.id) &&
                Objects.equals(site, that.site) &&
                Objects.equals(apiUrl, that.apiUrl) &&
                Objects.equals(apiVersion, that.apiVersion) &&
                Objects.equals(managerId, that.managerId) &&
                Objects.equals(actualSite, that.actualSite) &&
                isOnprem == that.isOnprem;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id,
                site,
                apiUrl,
                apiVersion,
                isInMaintenanceMode,
                isOnline,
                managerId,
                actualSite,
                isOnprem);
    }

    @Override
    public String toString() {
        return "ReplicatorServiceData{" +
                "id='" + id + '\'' +
                ", site='" + site + '\'' +
                ", apiUrl='" + apiUrl + '\'' +
                ", apiVersion='" + apiVersion + '\'' +
                ", isInMaintenanceMode=" + isInMaintenanceMode +
                ", isOnline=" + isOnline +
                ", managerId=" + managerId +
                ", actualSite=" + actualSite +
                ", isOnprem=" + isOnprem +
                '}';
    }

    @Override
    public String getModelId() {
        return id;
    }

    /**
     * id, site and apiUrl each go to a different helper method according to their kind (UUID,
     * name, URL). apiVersion, the three flags and actualSite are copied unchanged.
     */
    @Override
    public ReplicatorServiceData sanitize(TelemetryHelper telemetryHelper) {
        // managerId.sanitize is called directly, so a null managerId throws NullPointerException
        // here, even though the constructor and equals accept null.
        return new ReplicatorServiceData(
                telemetryHelper.obfuscateUuid(id),
                telemetryHelper.obfuscateName(site),
                telemetryHelper.obfuscateUrl(apiUrl),
                apiVersion,
                isInMaintenanceMode,
                isOnline,
                managerId.sanitize(telemetryHelper),
                actualSite,
                isOnprem
        );
    }
}
