/*
 * Tests the strict JSON converter reading a disk answer for the API version named in both its
 * supplier and the response media type. A property the requested version has is read into the
 * model. A property the model does not know fails with Jackson's unrecognized-property error as
 * the cause of a DeserializationException. A known property that is newer than the requested
 * version fails with an UnexpectedJsonPropertiesException naming it. Each test formats one extra
 * property into a fixed disk body and reads it through read.
 */
package com.vmware.h4.common.api.versioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.vmware.exception.DeserializationException;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A client with a negotiated API version reads answers with the strict converter: properties the
 * model does not know, or knows only from a later version, are refused.
 */
class StrictJsonConverterFactoryTest {

    /**
     * The %s slot sits just before the closing brace. Any extra text must therefore begin with a
     * comma for the JSON to stay valid.
     */
    private static final String DISK = "{\"diskKey\":2000,\"uuid\":\"80085b9c-fdf9-496f-8e54-29bb5ad0ec85\","
            + "\"diskType\":\"THIN\",\"baseName\":\"disk1.vmdk\",\"capacityBytes\":5120,\"isSeed\":false,"
            + "\"spaceRequirement\":0%s}";

    /**
     * The same version string feeds the converter's supplier and the Content-Type of the simulated
     * answer, so the two always agree in these tests.
     */
    private static ReplicatedDiskInfo read(String version, String extraProperties) throws Exception {
        return StrictJsonConverterFactory.newJsonConverter(() -> version)
                .jsonResponseDeserializer(ReplicatedDiskInfo.class)
                .deserialize(Map.of("Content-Type", List.of("application/vnd.vmware.h4-v" + version + "+json")),
                        new ByteArrayInputStream(String.format(DISK, extraProperties).getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void readsThePropertiesOfTheRequestVersion() throws Exception {
        ReplicatedDiskInfo disk = read("4.6", ",\"isReplicated\":true");

        assertEquals(2000, disk.diskKey);
        assertEquals(Boolean.TRUE, disk.isReplicated);
    }

    @Test
    void refusesAnUnknownProperty() {
        DeserializationException e = assertThrows(DeserializationException.class,
                () -> read("4.7", ",\"isEncrypted\":true"));

        // The unknown name arrives as Jackson's own exception, kept as the cause rather than
        // thrown directly.
        assertTrue(e.getCause() instanceof UnrecognizedPropertyException);
        assertEquals("isEncrypted", ((UnrecognizedPropertyException) e.getCause()).getPropertyName());
    }

    @Test
    void refusesAPropertyAddedAfterTheRequestVersion() {
        // The model knows isReplicated, yet under 4.5 it is refused with a different exception
        // type from the unknown-property case. The exception carries the offending names as a set.
        UnexpectedJsonPropertiesException e = assertThrows(UnexpectedJsonPropertiesException.class,
                () -> read("4.5", ",\"isReplicated\":true"));

        assertEquals(Set.of("isReplicated"), e.unexpectedProperties);
    }
}
