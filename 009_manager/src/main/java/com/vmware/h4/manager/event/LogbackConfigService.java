package com.vmware.h4.manager.event;

import com.vmware.h4.common.event.BaseLogbackConfigService;

import javax.annotation.PostConstruct;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.springframework.stereotype.Service;

@Service
public class LogbackConfigService extends BaseLogbackConfigService {

   @PostConstruct
   public void init() {
      try {
         // Disallowing DOCTYPE declarations stops DTD and external entity processing when logback
         // XML is parsed.
         documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         documentBuilderFactory.setFeature("http://xml.org/sax/features/validation", false);
         documentBuilderFactory.setValidating(false);
      } catch (ParserConfigurationException e) {
         log.error("Unable to set up xml parser", e);
      }

      // Each factory is set up in its own try, so a failure on one does not skip the other.
      // Failures are only logged, and any feature not yet set keeps its default.
      // DOCTYPE rejection is the parser's (above): the XPath factory knows no such feature and refuses it.
      try {
         xPathfactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
      } catch (XPathFactoryConfigurationException e) {
         log.error("Failed to set up XPath factory.");
      }
   }
}
