/*
 * Checks the text EmailBuilder produces for a batch of events. The subject holds the site, the
 * organization and counts by level. The body lists each event with its type, description, level,
 * date and details.
 */
package com.vmware.h4.common.event.email;

import static org.assertj.core.api.Assertions.assertThat;

import com.vmware.h4.common.api.event.EventType;
import com.vmware.h4.common.event.model.Event;
import com.vmware.h4.common.event.model.EventCategory;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class EmailBuilderTest {

    @Test
    void notificationMailNamesSiteOrgAndCountsAndListsEachEvent() {
        UUID instance = UUID.randomUUID();
        // Timestamps are epoch milliseconds: 0 renders as 1970-01-01T00-00-00Z, and 60_000 renders
        // one minute later as 00-01-00, with dashes in the time part.
        Event warning = new Event(EventType.sshEnabled, Event.LogLevel.warn, instance, "op-1", "appliance",
                "SSH is enabled", Map.of("host", "appliance-1")).withTimestamp(0L);
        Event info = new Event(EventType.configNtp, Event.LogLevel.info, instance, "op-2", "appliance",
                "NTP configured", Map.of()).withTimestamp(60_000L);
        List<Event> events = List.of(warning, info);

        String subject = EmailBuilder.createEmailSubject("Alert", "site1", EventCategory.systemMonitoring, "org1", events);
        String body = EmailBuilder.createEmailBody("site1", EventCategory.systemMonitoring, "org1", events);

        // One warn event and one info event give 2 events, 0 errors and 1 warning. The category
        // text between the site and the organization is not checked here.
        assertThat(subject).startsWith("Alert [site1] ").contains("(org1) - 2 events (errors: 0, warnings: 1)");
        assertThat(body)
                .startsWith("There are 2 new ")
                .contains(" for organization 'org1' in site 'site1'.\n")
                .contains("Some of the events represent warnings or errors. Check system configuration or connectivity.")
                .contains("Event type: sshEnabled\nDescription: SSH is enabled\nLevel: warn\n")
                .contains("Date: 1970-01-01T00-00-00Z\n")
                .contains("Details:\n   host: appliance-1")
                .contains("Date: 1970-01-01T00-01-00Z\n");
    }

    @Test
    void systemOrgIsLeftOutAndASingleInfoEventNeedsNoHint() {
        Event info = new Event(EventType.configNtp, Event.LogLevel.info, UUID.randomUUID(), "op", "appliance",
                "NTP configured", Map.of());

        // A null prefix lets the subject start at the site. The System organization is left out of
        // both subject and body, and a single event is counted in the singular.
        String subject = EmailBuilder.createEmailSubject(null, "site1", EventCategory.systemManagement, "System", List.of(info));
        String body = EmailBuilder.createEmailBody("site1", EventCategory.systemManagement, "System", List.of(info));

        assertThat(subject).isEqualTo("[site1] " + EmailBuilder.getCategoryDescription(EventCategory.systemManagement) + " - 1 event");
        assertThat(body).startsWith("There is 1 new ").doesNotContain("organization").doesNotContain("warnings or errors");
    }
}
