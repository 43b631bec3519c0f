/*
 * Once Spring has built the bean, this tightens the inherited XML parser and XPath factories: the
 * parser rejects DOCTYPE declarations and skips validation, and XPath evaluation uses secure
 * processing.
 */
package com.vmware.h4.cloud.events;

import com.vmware.h4.common.event.BaseLogbackConfigService;

import javax.annotation.PostConstruct;
import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.springframework.stereotype.Service;

@Service
public class LogbackConfigService extends BaseLogbackConfigService {

    @PostConstruct
    public void init() {
        // If one setFeature call fails, the settings after it in this block are skipped; the error
        // is logged and startup continues.
        try {
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/validation", false);
            // Validation is also switched off on the factory itself, in addition to the SAX
            // validation feature set above.
            documentBuilderFactory.setValidating(false);
        } catch (ParserConfigurationException e) {
            log.error("Unable to set up xml parser", e);
        }

        try {
            // Secure processing for XPath evaluation. DOCTYPE rejection is the parser's (above): the
            // XPath factory knows no such feature and refuses it.
            xPathfactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (XPathFactoryConfigurationException e) {
            log.error("Failed to set up XPath factory.");
        }
    }


}
