/*
 * An HTTP API call recorded for telemetry. The caller supplies the request and response details,
 * and the constructor adds a fresh random UUID and the current wall-clock time, so callers never
 * supply the record's identity or creation time. equals, hashCode and toString all cover the same
 * thirteen fields, including id. getModelId exposes id as the record's key for TelemetryData.
 */
package com.vmware.h4.common.telemetry.model;

import com.vmware.h4.common.telemetry.TelemetryData;

import java.util.Objects;
import java.util.UUID;

public class ApiData implements TelemetryData {
    /**
     * Unlike every other field this one is not final, so code holding the object can reassign it.
     * equals, hashCode and getModelId read whatever value it holds at the moment they are called.
     */
    public String id;
    /**
     * Epoch milliseconds, read from System.currentTimeMillis when the constructor runs.
     */
    public final long timestamp;
    public final String url;
    public final String httpMethod;
    public final String protocol;
    public final String queryParams;
    public final int responseCode;
    public final String acceptHeader;
    public final String userAgent;
    public final String opId;
    public final String effectiveOpId;
    public final String acceptLang;
    public final long requestProcessingTime;

    /**
     * The parameter order differs from the field order, with protocol before httpMethod, so
     * positional callers must follow this signature. Swapping two String arguments still compiles.
     */
    public ApiData(String url, String protocol, String httpMethod,
            String queryParams, int responseCode, String acceptHeader,
            String userAgent, String opId, String effectiveOpId,
            String acceptLang, long requestProcessingTime) {
        // Each call draws a new random UUID, so two objects built from identical arguments still
        // differ in id and, in practice, never compare equal.
        this.id = UUID.randomUUID().toString();
        this.timestamp = System.currentTimeMillis();
        this.url = url;
        this.httpMethod = httpMethod;
        this.protocol = protocol;
        this.queryParams = queryParams;
        this.responseCode = responseCode;
        this.acceptHeader = acceptHeader;
        this.userAgent = userAgent;
        this.opId = opId;
        this.effectiveOpId = effectiveOpId;
        this.acceptLang = acceptLang;
        this.requestProcessingTime = requestProcessingTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApiData apiData = (ApiData) o;
        // Primitives are compared with == and strings with Objects.equals, so two null fields
        // count as equal. Because id and timestamp are included, equality means the same recorded
        // object, not the same request contents.
        return timestamp == apiData.timestamp &&
                responseCode == apiData.responseCode &&
                requestProcessingTime == apiData.requestProcessingTime &&
                Objects.equals(id, apiData.id) &&
                Objects.equals(url, apiData.url) &&
                Objects.equals(httpMethod, apiData.httpMethod) &&
                Objects.equals(protocol, apiData.protocol) &&
                Objects.equals(queryParams, apiData.queryParams) &&
                Objects.equals(acceptHeader, apiData.acceptHeader) &&
                Objects.equals(userAgent, apiData.userAgent) &&
                Objects.equals(opId, apiData.opId) &&
                Objects.equals(effectiveOpId, apiData.effectiveOpId) &&
                Objects.equals(acceptLang, apiData.acceptLang);
    }

    @Override
    public String toString() {
        return "ApiData{" +
                "id='" + id + "'" +
                ", timestamp=" + timestamp +
                ", url='" + url + '\'' +
                ", httpMethod='" + httpMethod + '\'' +
                ", protocol='" + protocol + '\'' +
                ", queryParams='" + queryParams + '\'' +
                ", responseCode=" + responseCode +
                ", acceptHeader='" + acceptHeader + '\'' +
                ", userAgent='" + userAgent + '\'' +
                ", opId='" + opId + '\'' +
                ", effectiveOpId='" + effectiveOpId + '\'' +
                ", acceptLang='" + acceptLang + '\'' +
                ", requestProcessingTime=" + requestProcessingTime +
                '}';
    }

    @Override
    public int hashCode() {
        // Hashes the same thirteen fields that equals compares, so equal objects get equal hash
        // codes. Reassigning id changes the hash of an object already stored in a hash-based
        // collection.
        return Objects.hash(id,
                          timestamp,
                          url,
                          httpMethod,
                          protocol,
                          queryParams,
                          responseCode,
                          acceptHeader,
                          userAgent,
                          opId,
                          effectiveOpId,
                          acceptLang,
                          requestProcessingTime);
    }

    @Override
    public String getModelId() {
        // Returns the random id as the model key, so each constructed record has its own key.
        return id;
    }
}
