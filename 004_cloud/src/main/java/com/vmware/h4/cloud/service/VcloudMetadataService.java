/*
 * Translates metadata in both directions between vCloud Director's typed, optionally domain-tagged
 * entries and a map of MetadataValue keyed by entry key. It also adds or removes a reserved
 * "protected" marker entry on vApps and VMs. The marker key is filtered out of both conversions,
 * so it only ever changes through the tag and untag methods. Those four methods return null
 * without calling vCD when vcd.tag.enable is false. The marker's visibility depends on
 * vcd.tag.provideronly.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.model.replication.vapp.MetadataValue;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataBooleanValue;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataDateTimeValue;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataDomainTagType;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataEntryType;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataNumberValue;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataStringValue;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataType;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataTypedValue;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataValueType;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.client.VcloudClient;

import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class VcloudMetadataService {

    private static final String PROTECTED_METADATA_KEY = "vmware.cloud.director.availability.protected";
    private static final String PROTECTED_METADATA_VALUE = "PROTECTED";
    private static final Logger log = LoggerFactory.getLogger(VcloudMetadataService.class);
    
    /**
     * Defaults to true. When it is false, all four tag and untag methods return null instead of a
     * TaskType, so callers must accept null.
     */
    @Value("${vcd.tag.enable:true}")
    protected boolean enableTagging;
    
    /**
     * Defaults to true, which selects PRIVATE visibility for the marker's SYSTEM domain tag; false
     * selects READONLY.
     */
    @Value("${vcd.tag.provideronly:true}")
    protected boolean taggingForProviderOnly;

    @Autowired
    protected VcloudConnector vcloudConnector;

    /**
     * Returns the metadata attached to the vApp with that ID.
     */
    public Map<String, MetadataValue> getVappMetadata(String vappId) {
        try (VcloudClient vcloud = this.vcloudConnector.acquireAdmin()) {
            MetadataType metadata = vcloud.getVappMetadata(vappId);
            
            // The conversion runs while the admin client is still open, and the client is closed
            // after the map has been built.
            return convertVcloudMetadata(vappId, metadata);
        }
    }

    /**
     * Returns the metadata attached to the virtual machine with that ID.
     */
    public Map<String, MetadataValue> getVmMetadata(String vmId) {
        try (VcloudClient vcloud = this.vcloudConnector.acquireAdmin()) {
            MetadataType metadata = vcloud.getVmMetadata(vmId);
            
            return convertVcloudMetadata(vmId, metadata);
        }
    }

    /**
     * Writes the marker key with the string value "PROTECTED" under a SYSTEM domain tag and
     * returns the client's TaskType for the update.
     */
    public TaskType tagVappAsProtected(String vappId) {
        if (!enableTagging) {
        	log.debug("Disabled tagging for VAPP {}", vappId);
        	return null;
        }
        try (VcloudClient vcloud = this.vcloudConnector.acquireAdmin()) {
            return vcloud._updateVappMetadataEntry(vappId, createVcavProtectedKey(), createVcavProtectedValue());
        }
    }
    
    /**
     * Deletion passes the marker key together with a domain tag built by the same rules as
     * tagging, reading taggingForProviderOnly at call time.
     */
    public TaskType untagVappAsProtected(String vappId) {
        if (!enableTagging) {
        	log.debug("Disabled untagging for VAPP {}", vappId);
        	return null;
        }
        
        try (VcloudClient vcloud = this.vcloudConnector.acquireAdmin()) {
            return vcloud._deleteVappMetadataEntry(vappId, createVcavProtectedKey(), createVcavProtectedDomainTag());
        }
    }
    
    public TaskType tagVmAsProtected(String vmId) {
        if (!enableTagging) {
        	log.debug("Disabled tagging for VM {}", vmId);
        	return null;
        }
        
        try (VcloudClient vcloud = this.vcloudConnector.acquireAdmin()) {
            // This is the same marker write as for vApps, but it goes through the VM metadata
            // endpoint.
            return vcloud._updateVmMetadataEntry(vmId, createVcavProtectedKey(), createVcavProtectedValue());
        }
    }
    
    public TaskType untagVmAsProtected(String vmId) {
        if (!enableTagging) {
        	log.debug("Disabled untagging for VM {}", vmId);
        	return null;
        }
        
        try (VcloudClient vcloud = this.vcloudConnector.acquireAdmin()) {
            return vcloud._deleteVmMetadataEntry(vmId, createVcavProtectedKey(), createVcavProtectedDomainTag());
        }
    }

    /**
     * Skips reserved entries, works out each entry's access from its domain visibility, and
     * renders the value as text with a type label. Entries with an unrecognized typed value are
     * logged and dropped. The map is unmodifiable, and if a key appears twice, the later entry
     * wins.
     */
    protected Map<String, MetadataValue> convertVcloudMetadata(String id, MetadataType metadata) {
        Map<String, MetadataValue> result = new HashMap<>();
        for (MetadataEntryType entry : metadata.getMetadataEntry()) {
            // The check uses startsWith, so any key that begins with the marker key is hidden, not
            // only the exact key.
            if (entry.getKey().startsWith(PROTECTED_METADATA_KEY)) {
                // Filter our own reserved keys.
                continue;
            }
            
            // Read access right.
            MetadataValue.MetadataAccess access;
            // An entry with no domain is READWRITE. A domain whose visibility is neither READONLY
            // nor PRIVATE, including a null visibility, is logged and also treated as READWRITE.
            if (entry.getDomain() == null) {
                access = MetadataValue.MetadataAccess.READWRITE;
            } else if ("READONLY".equals(entry.getDomain().getVisibility())) {
                access = MetadataValue.MetadataAccess.READONLY;
            } else if ("PRIVATE".equals(entry.getDomain().getVisibility())) {
                access = MetadataValue.MetadataAccess.PRIVATE;
            } else {
                log.warn("Unknown metadata entry visibility for {}. Assuming READWRITE!", id);
                access = MetadataValue.MetadataAccess.READWRITE;
            }
            
            // Read value type.
            MetadataValue value;
            if (entry.getTypedValue() instanceof MetadataStringValue) {
                value = new MetadataValue(entry.getKey(), access, MetadataValue.MetadataType.STRING, ((MetadataStringValue)entry.getTypedValue()).getValue());
            } else if (entry.getTypedValue() instanceof MetadataNumberValue) {
                // String concatenation renders the number as text.
                value = new MetadataValue(entry.getKey(), access, MetadataValue.MetadataType.NUMBER, "" + ((MetadataNumberValue)entry.getTypedValue()).getValue());
            } else if (entry.getTypedValue() instanceof MetadataDateTimeValue) {
                // Date-times are stored as epoch milliseconds in text form. For example,
                // 1970-01-01T00:00:01Z becomes "1000", and the timezone offset is applied by the
                // calendar conversion.
                value = new MetadataValue(entry.getKey(), access, MetadataValue.MetadataType.DATETIME, "" + ((MetadataDateTimeValue)entry.getTypedValue()).getValue().toGregorianCalendar().getTime().getTime());
            } else if (entry.getTypedValue() instanceof MetadataBooleanValue) {
                // Booleans become "true" or "false".
                value = new MetadataValue(entry.getKey(), access, MetadataValue.MetadataType.BOOLEAN, "" + ((MetadataBooleanValue)entry.getTypedValue()).isValue());
            } else {
                log.warn("Ignoring metadata for {}, entry with key: {}, because it's type is unknown: {}. The value is {}.", id, entry.getKey(), entry.getType(), entry.getTypedValue());
                continue;
            }
            
            result.put(value.key, value);
        }
        
        return Collections.unmodifiableMap(result);
    }

    /**
     * Builds a fresh MetadataType from the map's values, taking each entry's key from
     * MetadataValue.key. Reserved keys are dropped, so the marker cannot be written through this
     * path.
     */
    public MetadataType mkVcloudMetadata(Map<String, MetadataValue> metadata) {
        MetadataType result = new MetadataType();
        for (MetadataValue value : metadata.values()) {
            if (value.key.startsWith(PROTECTED_METADATA_KEY)) {
                // Filter our own reserved keys.
                continue;
            }
            
            MetadataEntryType entryType = new MetadataEntryType();
            entryType.setKey(value.key);
            
            // Create the correct type of value.
            MetadataTypedValue typedValue;
            // Parsing the stored text into each typed value is done by the MetadataValue as*
            // accessors.
            switch (value.type) {
                case NUMBER:
                    MetadataNumberValue numberValue = new MetadataNumberValue();
                    numberValue.setValue(value.asNumber());
                    typedValue = numberValue;
                    break;
                case STRING:
                    MetadataStringValue stringValue = new MetadataStringValue();
                    stringValue.setValue(value.value);
                    typedValue = stringValue;
                    break;
                case BOOLEAN:
                    MetadataBooleanValue boolValue = new MetadataBooleanValue();
                    boolValue.setValue(value.asBoolean());
                    typedValue = boolValue;
                    break;
                case DATETIME:
                    MetadataDateTimeValue dateValue = new MetadataDateTimeValue();
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTime(value.asDateTime());
                    XMLGregorianCalendar xmlCal;
                    try {
                        // A DatatypeFactory is created for each DATETIME entry, and a
                        // configuration failure is rethrown unchecked.
                        xmlCal = DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
                    } catch (DatatypeConfigurationException e) {
                        throw new RuntimeException(e);
                    }
                    dateValue.setValue(xmlCal);
                    typedValue = dateValue;
                    break;
                default:
                    // Reached for any type that has no case above, which aborts the whole
                    // conversion.
                    throw new RuntimeException("Bad metadata entry type: " + value.type);
            }
            entryType.setTypedValue(typedValue);
            
            // Apply access settings.
            MetadataDomainTagType domainTag = null;
            // PRIVATE and READONLY become SYSTEM domain tags with matching visibility, which
            // convertVcloudMetadata reads back as the same access. Every other access gets no
            // domain, which reads back as READWRITE.
            switch (value.access) {
                case PRIVATE:
                    domainTag = new MetadataDomainTagType();
                    domainTag.setValue("SYSTEM");
                    domainTag.setVisibility("PRIVATE");
                    break;
                case READONLY:
                    domainTag = new MetadataDomainTagType();
                    domainTag.setValue("SYSTEM");
                    domainTag.setVisibility("READONLY");
                    break;
                default:
                    // No domain tag for READWRITE.
                    break;
            }
            
            entryType.setDomain(domainTag);
            result.getMetadataEntry().add(entryType);
        }
        
        return result;
    }

    private String createVcavProtectedKey() {
        return PROTECTED_METADATA_KEY;
    }
    
    private MetadataValueType createVcavProtectedValue() {
        return createVcavProtectedValue(PROTECTED_METADATA_VALUE);
    }

    /**
     * The marker value is a string value carrying the same kind of domain tag that untagging
     * passes.
     */
    private MetadataValueType createVcavProtectedValue(String value) {
        MetadataStringValue typedValue = new MetadataStringValue();
        typedValue.setValue(value);

        MetadataValueType metadataValue = new MetadataValueType();
        metadataValue.setTypedValue(typedValue);
        metadataValue.setDomain(createVcavProtectedDomainTag());
        return metadataValue;
    }

    private MetadataDomainTagType createVcavProtectedDomainTag() {
        // A new tag object is created on every call, so the visibility always reflects the current
        // taggingForProviderOnly.
        MetadataDomainTagType domainTag = new MetadataDomainTagType();
        domainTag.setValue("SYSTEM");

        // Provide protection records to vCD provider only, if we're configured
        // to do so.
        if (this.taggingForProviderOnly) {
            domainTag.setVisibility("PRIVATE");
        } else {
            domainTag.setVisibility("READONLY");
        }
        return domainTag;
    }

}
