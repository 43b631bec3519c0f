/*
 * Pairs one ClientNetwork with one ServerNetwork. ClientSession and both session specs hold lists
 * of these pairs. Jackson builds it from JSON through the annotated constructor.
 */
package com.vmware.h4.replicator.api.l2vpn;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.2")
public class StretchedNetwork {
	public final ClientNetwork clientNetwork;
	public final ServerNetwork serverNetwork;
	
	@JsonCreator
	public StretchedNetwork(@JsonProperty("clientNetwork") ClientNetwork clientNetwork,
			@JsonProperty("serverNetwork") ServerNetwork serverNetwork) {
		super();
		this.clientNetwork = clientNetwork;
		this.serverNetwork = serverNetwork;
	}
	
	@Override
	public int hashCode() {
		// Hash and equals both delegate to the two nested network objects, so two pairs are equal
		// only when both sides are equal by their own equals methods.
		return Objects.hash(serverNetwork, clientNetwork);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StretchedNetwork other = (StretchedNetwork) obj;
		return Objects.equals(serverNetwork, other.serverNetwork) 
		        && Objects.equals(clientNetwork, other.clientNetwork);
	}
	
	@Override
	public String toString() {
		return "StretchedNetwork {" + "clientNetwork=" + clientNetwork  + ", serverNetwork=" + serverNetwork + "}";
	}
}
