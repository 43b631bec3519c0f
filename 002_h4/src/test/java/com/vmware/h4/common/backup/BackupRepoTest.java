/*
 * Runs BackupRepo against a real PostgreSQL database, with only JPA and the backup entities in the
 * Spring context. Hibernate builds the tables in a dedicated schema at startup and drops them at
 * shutdown. The schema itself must exist first, so the static setup creates it over plain JDBC.
 * The test stores scheduled and user-triggered backups with chosen dates, then checks the
 * retention query, the two counts and the order of user backups.
 */
package com.vmware.h4.common.backup;

import static org.assertj.core.api.Assertions.assertThat;

import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.backup.jpa.BackupEntity;
import com.vmware.h4.common.backup.jpa.BackupRepository;
import com.vmware.h4.common.db.DbPropertiesConfigurer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * The backup records on the manager's PostgreSQL database (127.0.0.1:5432, in a schema of their own that is
 * dropped afterwards), as DbPropertiesConfigurer points JPA at it.
 */
@SpringBootTest(classes = BackupRepoTest.Config.class, webEnvironment = SpringBootTest.WebEnvironment.NONE,
        properties = {
                "spring.jpa.hibernate.ddl-auto=create-drop",
                "spring.jpa.properties.hibernate.default_schema=h002_backup_test"})
class BackupRepoTest {

    @Configuration
    @EnableAutoConfiguration
    @EntityScan(basePackageClasses = BackupEntity.class)
    @EnableJpaRepositories(basePackageClasses = BackupRepository.class)
    @Import(BackupRepo.class)
    static class Config {
    }

    // This method is static and runs before the Spring context is built for the test instance, so
    // the system properties set here are visible to the datasource the context creates.
    @BeforeAll
    static void database() throws Exception {
        // After this call the URL, user name and password are read back from system properties,
        // which is where the call leaves them.
        DbPropertiesConfigurer.configureDbProperties(null, "h4manager");
        try (Connection c = DriverManager.getConnection(System.getProperty("spring.datasource.url"),
                System.getProperty("spring.datasource.username"), System.getProperty("spring.datasource.password"));
             Statement st = c.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS h002_backup_test");
        }
    }

    @AfterAll
    static void clearDatabaseSettings() {
        // System properties live for the whole JVM, so without this step later test classes would
        // inherit this database and the create-drop setting.
        for (String key : List.of("spring.datasource.url", "spring.datasource.username", "spring.datasource.password",
                "spring.datasource.driver-class-name", "spring.jpa.database-platform", "spring.jpa.hibernate.ddl-auto")) {
            System.clearProperty(key);
        }
    }

    @Autowired
    private BackupRepo repo;

    @Test
    void theOldestScheduledBackupsBeyondTheKeptOnesAreTheOnesToRemove() {
        long day = 24L * 3600 * 1000;
        UUID[] scheduled = new UUID[5];
        // stored out of order: the age decides, not the insertion
        for (int i : new int[]{3, 0, 4, 1, 2}) {
            scheduled[i] = UUID.randomUUID();
            // Each backup is dated base plus i days, so index 0 is the oldest and index 4 the
            // newest.
            repo.create(scheduled[i], new Date(1_600_000_000_000L + i * day), "sha" + i, true);
        }
        // Two user-triggered backups are dated well before and well after the scheduled ones; the
        // scheduled queries must ignore them.
        repo.create(UUID.randomUUID(), new Date(1_500_000_000_000L), "user1", false);
        repo.create(UUID.randomUUID(), new Date(1_700_000_000_000L), "user2", false);

        // Keeping the 3 newest (indices 4, 3 and 2) leaves 0 and 1, and containsExactly also
        // checks that they come back oldest first.
        List<UUID> toRemove = repo.findAllScheduledExcludingLastN(3).stream().map(b -> b.id)
                .collect(Collectors.toList());

        assertThat(toRemove).containsExactly(scheduled[0], scheduled[1]);
        assertThat(repo.findAllScheduledExcludingLastN(5)).isEmpty();
        assertThat(repo.countScheduled()).isEqualTo(5);
        assertThat(repo.countTriggeredByUser()).isEqualTo(2);
        // user2 is dated later than user1, so allUserGenerated returns the newest first.
        assertThat(repo.allUserGenerated()).extracting(b -> b.hash).containsExactly("user2", "user1");
    }
}
