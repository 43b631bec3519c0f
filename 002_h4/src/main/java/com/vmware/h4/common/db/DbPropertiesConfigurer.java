package com.vmware.h4.common.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Points JPA at the service's PostgreSQL database before a schema tool starts Spring. The
 * datasource comes from the optional settings file (its spring.datasource.url, .username and
 * .password), else PostgreSQL on this machine: jdbc:postgresql://127.0.0.1:5432/DATABASE as user
 * postgres. The schema is created or updated from the entities (ddl-auto=update).
 */
public final class DbPropertiesConfigurer {

    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 5432;
    public static final String DEFAULT_USER = "postgres";

    private DbPropertiesConfigurer() {
    }

    /**
     * Sets the datasource and schema properties as system properties, which take precedence over
     * the service's application.properties.
     *
     * @param settingsFile a properties file with the datasource settings, or null
     * @param database     the database of the service, e.g. "h4manager"
     */
    public static void configureDbProperties(String settingsFile, String database) {
        Properties settings = new Properties();
        if (settingsFile != null && !settingsFile.isBlank()) {
            File file = new File(settingsFile);
            try (Reader r = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                settings.load(r);
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to read the settings file " + file, e);
            }
        }
        String url = settings.getProperty("spring.datasource.url",
                "jdbc:postgresql://" + DEFAULT_HOST + ":" + DEFAULT_PORT + "/" + database);
        System.setProperty("spring.datasource.url", url);
        System.setProperty("spring.datasource.username", settings.getProperty("spring.datasource.username", DEFAULT_USER));
        System.setProperty("spring.datasource.password", settings.getProperty("spring.datasource.password", ""));
        System.setProperty("spring.datasource.driver-class-name", "org.postgresql.Driver");
        System.setProperty("spring.jpa.database-platform", "org.hibernate.dialect.PostgreSQL10Dialect");
        System.setProperty("spring.jpa.hibernate.ddl-auto", "update");
    }
}
