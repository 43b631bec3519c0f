/*
 * Finds a typed OVF section in a vApp or vApp template by walking its JAXB section list; both
 * typed overloads delegate to the list variant.
 */
package com.vmware.h4.cloud.service;

import com.vmware.vcloud.api.rest.schema.ovf.SectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.AbstractVAppType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppTemplateType;

import java.util.List;

import javax.xml.bind.JAXBElement;

public class VcloudClientUtil {

    public static <T extends SectionType> T getSection(AbstractVAppType vAppType, Class<T> sectionClass) {
        return getSection(vAppType.getSection(), sectionClass);
    }

    public static <T extends SectionType> T getSection(VAppTemplateType vAppTemplateType, Class<T> sectionClass) {
        return getSection(vAppTemplateType.getSection(), sectionClass);
    }

    public static <T extends SectionType> T getSection(List<JAXBElement<? extends SectionType>> sectionList, Class<T> sectionClass) {
        for (JAXBElement<? extends SectionType> sections : sectionList) {
            // Matches the exact declared type, not subclasses, and returns the first match;
            // returns null when none matches.
            if (sections.getDeclaredType().equals(sectionClass)) {
                // Unchecked cast, backed by the declared-type check above.
                return (T) sections.getValue();
            }
        }
        return null;
    }

}
