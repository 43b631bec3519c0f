/*
 * A CloudTaskClient that adds the peer client's monitoring headers to every task get, query, poll
 * and bulk poll request. Each override only passes the caller's headers through withHeaders and
 * then delegates to the base implementation.
 */
package com.vmware.h4.cloud.peer.client;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.spaf.C4TaskQuery;
import com.vmware.h4.cloud.client.CloudTaskClient;
import com.vmware.task.rest.client.TaskResultHelper;
import com.vmware.task.rest.model.TasksPollResponse;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class PeerTaskClient extends CloudTaskClient {

	/**
	 * The constructor only accepts a PeerClient, which backs the cast in withHeaders.
	 */
	public PeerTaskClient(PeerClient peerClient, TaskResultHelper taskResultHelper) {
		super(peerClient, taskResultHelper);
	}

	@Override
	public <RT> C4ApiTask<RT> get(final UUID taskId, final Map<String, List<String>> headers, final Class<RT> resultType,
						 final Optional<String> site) {
		return super.get(taskId, withHeaders(headers), resultType, site);
	}

	@Override
	public C4ApiTask<?> get(final UUID taskId, final Map<String, List<String>> headers, final Optional<String> site) {
		return super.get(taskId, withHeaders(headers), site);
	}

	@Override
	public QueryResult<C4ApiTask<?>> get(final C4TaskQuery query, final Map<String, List<String>> headers,
										 final Optional<String> site) {
		return super.get(query, withHeaders(headers), site);
	}

	@Override
	public List<C4ApiTask<?>> poll(final List<UUID> taskIds, final Map<String, List<String>> headers,
								   final Optional<String> site) {
		return super.poll(taskIds, withHeaders(headers), site);
	}

	@Override
	public TasksPollResponse bulkPoll(final List<UUID> taskIds, final Map<String, List<String>> headers,
									  final Optional<String> site) {
		return super.bulkPoll(taskIds, withHeaders(headers), site);
	}

	/**
	 * Starts from the map returned by monitoringHeaders and writes the caller's headers over it,
	 * so a caller value replaces a monitoring header with the same key. A null map counts as
	 * empty. putAll changes that returned map in place, so it must be mutable.
	 */
	private Map<String, List<String>> withHeaders(final Map<String, List<String>> headers) {
		final Map<String, List<String>> allHeaders = ((PeerClient) client).monitoringHeaders();
		allHeaders.putAll((headers == null ? Collections.emptyMap() : headers));
		return allHeaders;
	}
}
