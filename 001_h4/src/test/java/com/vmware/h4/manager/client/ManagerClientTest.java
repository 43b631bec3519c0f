/*
 * Tests the manager client obtained from ManagerFactory against a JDK HttpServer on the loopback
 * address. Each test installs a handler through answer, which records the request line, a few
 * headers and the body in a shared AtomicReference, then replies with a fixed status and versioned
 * JSON. The test calls the client, closes it, and checks both the recorded request and the parsed
 * result or thrown exception. The server is created before each test and stopped after it. The
 * operationID MDC entry is removed afterwards so it cannot leak into later tests on the same
 * thread.
 */
package com.vmware.h4.manager.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.vmware.h4.manager.api.PairReplicatorRequest;
import com.vmware.h4.manager.api.PairReplicatorResponse;
import com.vmware.h4.manager.api.exceptions.ReplicatorNotFoundException;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

/**
 * ManagerClient as the services get it from ManagerFactory, talking HTTP to a manager stand-in on
 * this machine.
 */
class ManagerClientTest {

    private HttpServer server;
    /**
     * Written on the server's handler thread and read by the test after the client call returns.
     * The atomic reference carries the value between the two threads.
     */
    private final AtomicReference<String> request = new AtomicReference<>();

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port. acquire reads the chosen port back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @AfterEach
    void stopServer() {
        // Delay 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
        MDC.remove("operationID");
    }

    /** Answers every request with the status and JSON body, remembering what was asked. */
    private void answer(int status, String json) {
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The record is one string in a fixed order: request line, Pairing-Cookie,
            // operationID, Accept, Content-Type, then the body. The tests index into it by that
            // order, so reordering these lines breaks them. Accept is taken with get, so it is
            // recorded as the header's list form.
            request.set(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + "\nPairing-Cookie: " + exchange.getRequestHeaders().getFirst("Pairing-Cookie")
                    + "\noperationID: " + exchange.getRequestHeaders().getFirst("operationID")
                    + "\nAccept: " + exchange.getRequestHeaders().get("Accept")
                    + "\nContent-Type: " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + "\n" + body);
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.vmware.h4-v4.7+json;charset=UTF-8");
            // The length passed is the byte count of the UTF-8 body, not its character count, so
            // the response is framed correctly for any characters.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /**
     * Only the URL in these settings points at the test server. The other arguments stay fixed and
     * are not checked here.
     */
    private ManagerClient acquire() {
        return new ManagerFactory().acquire(new ManagerSettings(
                URI.create("http://127.0.0.1:" + server.getAddress().getPort()), 5000, 2, null, null, null, null,
                null, UUID.randomUUID()));
    }

    @Test
    void pairReplicatorSendsTheRequestAndReadsTheAnswer() throws Exception {
        UUID managerId = UUID.randomUUID();
        answer(200, "{\"managerId\":\"" + managerId + "\",\"owner\":\"org1\",\"site\":\"site1\",\"description\":\"d\"}");
        UUID replicatorId = UUID.randomUUID();
        // Set on the test thread. The assertion on sent[2] shows the client copies this value into
        // the operationID request header.
        MDC.put("operationID", "op-42");

        PairReplicatorResponse response;
        try (ManagerClient client = acquire()) {
            response = client.pairReplicator("cookie-1",
                    new PairReplicatorRequest(replicatorId, "https://rtr1:8043", null, null));
        }

        // With a limit of 6, the body stays whole as the last element even if it contains
        // newlines.
        String[] sent = request.get().split("\n", 6);
        assertEquals("PATCH /replicators", sent[0]);
        assertEquals("Pairing-Cookie: cookie-1", sent[1]);
        assertEquals("operationID: op-42", sent[2]);
        // Accept was recorded in list form, so only containment of the media type is checked.
        assertTrue(sent[3].contains("application/vnd.vmware.h4-v4.7+json;charset=UTF-8"), sent[3]);
        // startsWith leaves room for a charset parameter after the media type.
        assertTrue(sent[4].startsWith("Content-Type: application/json"), sent[4]);
        JsonNode body = new ObjectMapper().readTree(sent[5]);
        assertEquals(replicatorId.toString(), body.get("instanceId").asText());
        assertEquals("https://rtr1:8043", body.get("apiUrl").asText());

        assertEquals(managerId, response.managerId);
        assertEquals("org1", response.owner);
        assertEquals("site1", response.site);
    }

    @Test
    void anErrorAnswerIsThrownAsTheFaultOfItsCode() {
        UUID replicatorId = UUID.randomUUID();
        // The error body carries a code, a message template, its args and a stacktrace. The test
        // expects the code to select ReplicatorNotFoundException and the single arg to become its
        // replicatorId.
        answer(404, "{\"code\":\"ReplicatorNotFound\",\"msg\":\"Replicator with id '%s' was not found.\","
                + "\"args\":[\"" + replicatorId + "\"],\"stacktrace\":null}");

        ReplicatorNotFoundException e;
        try (ManagerClient client = acquire()) {
            e = assertThrows(ReplicatorNotFoundException.class, () -> client.replicatorDetails(replicatorId));
        }

        assertEquals("GET /replicators/" + replicatorId, request.get().split("\n")[0]);
        assertEquals(replicatorId.toString(), e.replicatorId);
    }
}
