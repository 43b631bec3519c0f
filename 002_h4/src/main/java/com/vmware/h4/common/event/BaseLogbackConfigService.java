/*
 * Reads and rewrites the logback XML file so that an event logger sends to a remote syslog server,
 * then reloads logback so the change applies without a restart. setupSyslog drives the write path.
 * It parses the file into a DOM and ensures there is exactly one SYSLOG appender, holding the
 * given host and port. It also ensures one EventsService logger routed to that appender, writes
 * the DOM back over the file, and finally re-runs logback configuration from that file.
 * getSyslogServerEndpoint reads through the same XPath expressions, and missing elements come from
 * the two XML templates, each parsed into its own document and adopted into the config.
 */
package com.vmware.h4.common.event;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.vmware.h4.common.model.Endpoint;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Provides read/write access to logback.
 */
public abstract class BaseLogbackConfigService {
   protected static final Logger log = LoggerFactory.getLogger(BaseLogbackConfigService.class);

   /**
    * Relative path, so it resolves against the process working directory; the DOM load, the store
    * and the logback reload all use this same file.
    */
   protected static final String LOGBACK_CONFIG_FILE = "./config/logback.xml";

   protected static final String LEVEL_ATTRIBUTE = "level";
   protected static final String ADDITIVITY_ATTRIBUTE = "additivity";
   protected static final String REF_ATTRIBUTE = "ref";

   protected static final String SYSLOG_APPENDER_XPATH = "/configuration/appender[@name='SYSLOG']";
   /**
    * [1] picks the first child of that name, so these yield a single node even with duplicates,
    * and null when the appender or child is absent.
    */
   protected static final String SYSLOG_HOST_XPATH = "/configuration/appender[@name='SYSLOG']/syslogHost[1]";
   protected static final String SYSLOG_PORT_XPATH = "/configuration/appender[@name='SYSLOG']/port[1]";

   /**
    * The plural form is used to count matches; the [1] forms select the one logger, and its first
    * appender-ref, to edit.
    */
   protected static final String EVENTS_LOGGERS_XPATH = "/configuration/logger[@name='EventsService']";
   protected static final String EVENTS_LOGGER_XPATH = "/configuration/logger[@name='EventsService'][1]";
   protected static final String EVENTS_LOGGER_APPENDER_XPATH = "/configuration/logger[@name='EventsService'][1]/appender-ref";

   protected static final String SYSLOG = "SYSLOG";
   protected static final String TAB = "   ";
   protected static final String NEWLINE = "\n";

   /**
    * Appended only when no SYSLOG appender exists; its empty host and port 514 are overwritten
    * right after insertion by addOrUpdateSyslogAppender.
    */
   protected static final String SYSLOG_APPENDER_XML =
         TAB + "<appender name=\"SYSLOG\" class=\"ch.qos.logback.classic.net.SyslogAppender\"> " + NEWLINE +
         TAB + TAB + "<syslogHost></syslogHost>" + NEWLINE + // Set via API
         TAB + TAB + "<port>514</port>" + NEWLINE +
         TAB + TAB + "<facility>LOCAL7</facility>" + NEWLINE +
         TAB + TAB + "<suffixPattern>%msg</suffixPattern>" + NEWLINE +
         TAB + "</appender>" + NEWLINE;

   /**
    * Logger name matches the one BaseSyslogEventsSender writes to; additivity false keeps these
    * events out of ancestor loggers' appenders.
    */
   protected static final String EVENTS_LOGGER_XML =
         TAB + "<logger name=\"EventsService\" level=\"INFO\" additivity=\"false\">" + NEWLINE +
         TAB + TAB + "<appender-ref ref=\"SYSLOG\" />" + NEWLINE +
         TAB + "</logger>" + NEWLINE;

   protected static final XPathFactory xPathfactory = XPathFactory.newInstance();

   protected DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

   /**
    * Gets syslog server endpoint from the logback configuration file.
    *
    * @return
    * Specified syslog server endpoint, or an endpoint with an empty address and port -1 if the configuration
    * file doesn't contain the setup.
    */
   public Endpoint getSyslogServerEndpoint() {
      // Loaded outside the try, so a missing or unparseable file surfaces as the RuntimeException
      // from loadXmlConfig rather than as the default endpoint.
      Document config = loadXmlConfig();

      String address = "";
      String port = "-1";
      try {
         Node syslogHostNode = (Node) xPathfactory.newXPath()
               .compile(SYSLOG_HOST_XPATH)
               .evaluate(config, XPathConstants.NODE);
         // With no appender or no syslogHost the node is null and this throws; the catch then
         // leaves address "" and port "-1". If only the port is missing, the host read here is
         // kept with port -1.
         address = syslogHostNode.getTextContent();

         Node syslogPortNode = (Node) xPathfactory.newXPath()
               .compile(SYSLOG_PORT_XPATH)
               .evaluate(config, XPathConstants.NODE);
         String portValue = syslogPortNode.getTextContent();
         // Blank port text also keeps -1, e.g. <port> </port> gives port -1.
         if (StringUtils.isNotBlank(portValue)) {
            port = portValue;
         }
      } catch (Exception e) {
         log.error("Unable to read logback.xml", e);
      }

      return new Endpoint(address, Integer.parseInt(port));
   }

   /**
    * Setups remote syslog server for Vapp Replication Manager's events.
    *
    * @param serverAddress
    *    Server address.
    * @param port
    *    Server port.
    */
   public void setupSyslog(String serverAddress, Integer port) {
      Document config = loadXmlConfig();
      // The appender is written before the logger, so the logger's appender-ref names an appender
      // present in the same file.
      addOrUpdateSyslogAppender(config, serverAddress, String.valueOf(port));
      addOrUpdateEventsLogger(config);
      // Must precede refreshConfig, which rereads the file from disk rather than this in-memory
      // DOM.
      storeXmlConfig(config);
      refreshConfig();
   }

   protected Document loadXmlConfig() {
      try {
         DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
         return documentBuilder.parse(LOGBACK_CONFIG_FILE);
      } catch (ParserConfigurationException | SAXException | IOException e) {
         log.error("Unable to read logback config file", e);
         // Rethrown unchecked, so setupSyslog stops before anything is written.
         throw new RuntimeException(e);
      }
   }

   protected void storeXmlConfig(Document config) {
      try {
         // A default identity transformer serialises the whole DOM over the file's previous
         // content.
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         Result output = new StreamResult(new File(LOGBACK_CONFIG_FILE));
         Source input = new DOMSource(config);
         transformer.transform(input, output);
      } catch (TransformerException e) {
         log.error("Unable to persist logback config file", e);
         throw new RuntimeException(e);
      }
   }

   protected void addOrUpdateSyslogAppender(Document config, String serverAddress, String port) {
      try {
         NodeList appenders = (NodeList) xPathfactory.newXPath()
               .compile(SYSLOG_APPENDER_XPATH)
               .evaluate(config, XPathConstants.NODESET);

         // More than one SYSLOG appender is refused; with none, the template is appended and then
         // filled in exactly like an existing one.
         if (appenders.getLength() > 1) {
            throw new IllegalStateException("logback.xml is corrupt");
         } else if (appenders.getLength() < 1) {
            addSyslogAppender(config);
         }

         // Re-queried after a possible insert so the template's nodes are found; an existing
         // appender must already contain syslogHost and port children.
         Node syslogHostElement = (Node) xPathfactory.newXPath()
               .compile(SYSLOG_HOST_XPATH)
               .evaluate(config, XPathConstants.NODE);
         syslogHostElement.setTextContent(serverAddress);

         Node syslogPortElement = (Node) xPathfactory.newXPath()
               .compile(SYSLOG_PORT_XPATH)
               .evaluate(config, XPathConstants.NODE);
         syslogPortElement.setTextContent(port);

      } catch (XPathExpressionException e) {
         throw new RuntimeException(e);
      }
   }

   protected void addSyslogAppender(Document config) {
      importNode(newSyslogAppender(), config.getDocumentElement());
   }

   protected Node newSyslogAppender() {
      try {
         DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
         // Parsed into a separate document, so the element has to go through importNode before it
         // can join the config.
         return documentBuilder.parse(new ByteArrayInputStream(SYSLOG_APPENDER_XML.getBytes())).getDocumentElement();
      } catch (ParserConfigurationException | SAXException | IOException e) {
         throw new RuntimeException(e);
      }
   }

   protected void addOrUpdateEventsLogger(Document config) {
      try {
         NodeList loggers = (NodeList) xPathfactory.newXPath()
               .compile(EVENTS_LOGGERS_XPATH)
               .evaluate(config, XPathConstants.NODESET);

         // Same rule as the appender: duplicates are refused, and a missing logger is added from
         // the template before being edited.
         if (loggers.getLength() > 1) {
            throw new IllegalStateException("logback.xml is corrupt");
         } else if (loggers.getLength() < 1) {
            addEventsLogger(config);
         }

         Element logger = (Element) xPathfactory.newXPath()
               .compile(EVENTS_LOGGER_XPATH)
               .evaluate(config, XPathConstants.NODE);
         // Level and additivity are forced even on an existing logger, replacing whatever the file
         // held.
         logger.setAttribute(LEVEL_ATTRIBUTE, Level.INFO.toString());
         logger.setAttribute(ADDITIVITY_ATTRIBUTE, "false");

         // Only the first appender-ref is retargeted to SYSLOG; one is created when the logger has
         // none, and any further refs stay as they are.
         Element appenderRef = (Element) xPathfactory.newXPath()
               .compile(EVENTS_LOGGER_APPENDER_XPATH)
               .evaluate(config, XPathConstants.NODE);
         if (appenderRef == null) {
            appenderRef = config.createElement("appender-ref");
            logger.appendChild(appenderRef);
         }
         appenderRef.setAttribute(REF_ATTRIBUTE, SYSLOG);

      } catch (XPathExpressionException e) {
         throw new RuntimeException(e);
      }

   }

   protected void addEventsLogger(Document config) {
      importNode(newEventsLogger(), config.getDocumentElement());
   }

   protected Node newEventsLogger() {
      try {
         DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
         return documentBuilder.parse(new ByteArrayInputStream(EVENTS_LOGGER_XML.getBytes())).getDocumentElement();
      } catch (ParserConfigurationException | SAXException | IOException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Reloads logger context for the updated xml config.
    *
    * Logger context in LOGBACK is a singleton, meaning if you update logback.xml, changes are not reflected in "memory"
    * logging context, and you have to initiate the reload.
    * Levels currently set on the loggers are saved before the reload and restored once it is finished.
    */
   protected void refreshConfig() {
      // The cast requires slf4j to be bound to logback classic.
      LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

      // Only loggers with an explicitly set level are saved; inherited levels are null and
      // skipped.
      Map<String, Level> loggerToLevelMap = loggerContext.getLoggerList().stream()
            .filter(l -> l.getName() != null && l.getLevel() != null)
            .collect(Collectors.toMap(
                  l -> l.getName(),
                  l -> l.getLevel()
            ));

      // reset drops every appender and level, which is why the map is captured first.
      loggerContext.reset();

      JoranConfigurator config = new JoranConfigurator();
      config.setContext(loggerContext);
      try {
         config.doConfigure(LOGBACK_CONFIG_FILE);
      } catch (JoranException e) {
         log.error("Unable to refresh logback config");
         throw new RuntimeException(e);
      }

      // Saved levels are reapplied over what the file sets, e.g. a logger switched to DEBUG at
      // runtime stays DEBUG even if the file says INFO.
      loggerToLevelMap.forEach((logger, level) -> loggerContext.getLogger(logger).setLevel(level));
   }

   protected void importNode(Node node, Node parent) {
      // Cloned and adopted because a node owned by another document cannot be appended directly;
      // it lands as the root's last child, after existing appenders and loggers.
      Node clone = node.cloneNode(true);
      parent.getOwnerDocument().adoptNode(clone);
      parent.appendChild(clone);
   }
}
