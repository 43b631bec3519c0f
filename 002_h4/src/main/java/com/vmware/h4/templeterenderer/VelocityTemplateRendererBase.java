/*
 * Renders named Velocity templates from files under ./templates into a caller-supplied writer. The
 * constructor merges built-in engine defaults with the "velocity."-prefixed entries of the
 * application config file, initializes the engine, and then asks the subclass for its
 * template-name-to-file map. render resolves a name through that map, builds a fresh context
 * exposing the content as obj plus date, math, escape and tab helpers, and merges the template
 * into the writer.
 */
package com.vmware.h4.templeterenderer;

import com.vmware.spring.config.AppConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.io.VelocityWriter;
import org.apache.velocity.tools.generic.ComparisonDateTool;
import org.apache.velocity.tools.generic.EscapeTool;
import org.apache.velocity.tools.generic.MathTool;
import org.apache.velocity.util.introspection.UberspectImpl;
import org.apache.velocity.util.introspection.UberspectPublicFields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VelocityTemplateRendererBase {

    private static final Logger log = LoggerFactory.getLogger(VelocityTemplateRendererBase.class);
    /**
     * Loads only properties started with this prefix
     */
    protected static final String VELOCITY_PREFIX = "velocity.";
    protected static final String VELOCITY_TEMPLATES_PATH = "./templates";
    /**
     * Unpadded month and day, 24-hour hour and a time zone name; used as the default format of the
     * date tool.
     */
    protected static final String DATE_PATTERN = "M/d/yyyy H:mm:ss z";
    protected static final String VELOCITY_TEMPLATE_FILENAME_SUFFIX = ".vm";

    protected final VelocityEngine engine = new VelocityEngine();
    protected final Map<String, String> templatesMap;

    public VelocityTemplateRendererBase() {
        final Properties configuration = new Properties();
        configuration.putAll(getDefaultProperties());
        // Custom entries are added after the defaults, so a config key such as
        // velocity.resource.loader.file.path replaces the default template path once its prefix is
        // stripped.
        configuration.putAll(getCustomProperties());
        engine.init(configuration);
        // templates() runs inside this constructor, before subclass field initializers, so an
        // implementation must not rely on its own instance fields.
        templatesMap = templates();
    }

    /**
     * Map of template names to file names
     *
     * @return template name to file name map
     */
    protected abstract Map<String, String> templates();

    protected Map<Object, Object> getDefaultProperties() {
        final Map<Object, Object> defaultProperties = new HashMap<>();
        //route velocity logs to slf4j
        defaultProperties.put("runtime.log.instance", log);

        // With caching on and a negative check interval, each template file is read once and then
        // served from cache, so later edits to the file are not picked up.
        defaultProperties.put("resource.loader.file.cache", true);
        defaultProperties.put("resource.loader.file.modification_check_interval", -1);
        defaultProperties.put("resource.loader.file.path", VELOCITY_TEMPLATES_PATH);

        //allow templates to access public fields as well as properties
        defaultProperties.put("introspector.uberspect.class",
            String.join(",", UberspectImpl.class.getCanonicalName(),
                UberspectPublicFields.class.getCanonicalName()));
        return defaultProperties;
    }

    protected Map<Object, Object> getCustomProperties() {
        final Properties allProps = new Properties();
        // If the config file is missing or unreadable, only a warning is logged and allProps stays
        // empty, so the engine runs on the defaults alone.
        try (final InputStreamReader r = new InputStreamReader(
            new FileInputStream(AppConfig.DEFAULT_CONFIG_FILE),
            StandardCharsets.UTF_8)) {
            allProps.load(r);
        } catch (IOException e) {
            log.warn("Unable to read custom velocity properties", e);
        }
        Map<Object, Object> velocityProps = new HashMap<>();
        // Only keys with the prefix are kept, and the prefix is removed; for example,
        // velocity.foo=bar becomes foo=bar, while unprefixed keys are dropped.
        allProps.stringPropertyNames().stream().filter(k -> k.startsWith(VELOCITY_PREFIX))
            .forEach(k -> {
                velocityProps.put(StringUtils.removeStart(k, VELOCITY_PREFIX),
                    allProps.getProperty(k));
            });
        return velocityProps;
    }

    /**
     * Render passed content
     *
     * @param templateName - template name
     * @param content      - content to be rendered
     * @param writer       - writer to write rendered content
     */
    public void render(String templateName, Object content, Writer writer) {
        // At trace level the whole content object is logged through its string form; otherwise
        // only the template name is logged.
        if (log.isTraceEnabled()) {
            log.trace("Rendering template {} with content {}.", templateName, content);
        } else {
            log.debug("Rendering template {}.", templateName);
        }
        // A new context and new tools are built on each call, so no state is shared between
        // renders.
        final VelocityContext context = new VelocityContext();
        context.put("obj", content);
        context.put("date", getDateTool());
        context.put("math", new MathTool());

        context.put("esc", new EscapeTool());
        context.put("tab", "\t");

        // An unmapped name throws before anything is written to the writer.
        final Template t = engine.getTemplate(getTemplateFileName(templateName));
        // IO failures during the merge are logged together with the content and rethrown as
        // unchecked exceptions.
        try (VelocityWriter vw = new VelocityWriter(writer)) {
            t.merge(context, vw);
        } catch (IOException e) {
            log.error("Failure occurred while rendering template {} with content {}", templateName,
                content, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Find template by name
     *
     * @param templateName - template name
     * @return template file name
     */
    protected String getTemplateFileName(String templateName) {
        String templateFileName = templatesMap.get(templateName);
        // A null lookup means the name is not in the subclass map, and an empty map rejects every
        // name.
        if (templateFileName == null) {
            log.error("No template file associated with template name {}", templateName);
            throw new RuntimeException(
                "No template file associated with template name " + templateName);
        }
        return templateFileName;
    }

    /**
     * Create tool for manipulating dates
     *
     * @return created tool instance
     */
    protected ComparisonDateTool getDateTool() {
        final ComparisonDateTool dateTool = new ComparisonDateTool();
        dateTool.configure(Map
            .of("loggerName", log.getName(), "format", DATE_PATTERN, "depth", Integer.valueOf(8)));
        return dateTool;
    }
}
