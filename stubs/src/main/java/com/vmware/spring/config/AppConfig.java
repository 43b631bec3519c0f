// Stand-in for the configuration add-on's AppConfig: a properties file the service reads at start and
// rewrites when its settings change (load, getProperty, setProperty, save).
package com.vmware.spring.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class AppConfig {

    /** Folder of the service's settings: ./config (Spring Boot reads it too), or -Dh4.config.folder. */
    public static final File DEFAULT_CONFIG_FOLDER = new File(System.getProperty("h4.config.folder", "config"));

    /** The settings file itself, the one Spring Boot reads at start. */
    public static final File DEFAULT_CONFIG_FILE = new File(DEFAULT_CONFIG_FOLDER, "application.properties");

    /** The properties file. */
    public final File configFile;
    protected final Properties properties = new Properties();

    public AppConfig() {
        this(DEFAULT_CONFIG_FILE);
    }

    public AppConfig(File file) {
        this.configFile = file;
        load();
    }

    /** Re-reads the file; a missing file means no properties. */
    public synchronized void load() {
        properties.clear();
        if (!configFile.isFile()) {
            return;
        }
        try (Reader r = new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8)) {
            properties.load(r);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read " + configFile, e);
        }
    }

    public synchronized Object getProperty(String key) {
        return properties.getProperty(key);
    }

    /** Sets a property in memory (a null value removes it); save() writes it. */
    public synchronized void setProperty(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value.toString());
        }
    }

    public synchronized void save() {
        File parent = configFile.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new UncheckedIOException(new IOException("Unable to create " + parent));
        }
        File tmp = new File(configFile.getPath() + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            properties.store(w, null);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write " + configFile, e);
        }
        if (!tmp.renameTo(configFile)) {
            throw new UncheckedIOException(new IOException("Unable to replace " + configFile));
        }
    }
}
