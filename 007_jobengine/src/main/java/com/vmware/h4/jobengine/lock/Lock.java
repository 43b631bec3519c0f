/*
 * Immutable snapshot of one lock: its holder, its reentry count and a FIFO list of waiting owners.
 * Each change returns a new Lock, which lets LockManager swap states with compare-and-replace on a
 * concurrent map. Lock does not override equals, so the map's replace matches only the exact
 * snapshot read earlier.
 */
package com.vmware.h4.jobengine.lock;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class Lock {

    public final Owner currentOwner;

    public final int count;

    public final List<Owner> candidates;

    public Lock(Owner currentOwner,
                int count,
                List<Owner> candidates) {
        this.currentOwner = currentOwner;
        this.count = count;
        this.candidates = candidates;
    }

    public Lock inc() {
        return new Lock(currentOwner, count + 1, candidates);
    }

    public Lock dec() {
        return new Lock(currentOwner, count - 1, candidates);
    }

    public Lock pushCandidate(Owner owner) {
        List<Owner> newCandidates = new ArrayList<>(candidates);
        newCandidates.add(owner);
        return new Lock(currentOwner, count, newCandidates);
    }

    /**
     * Hands the lock to the oldest candidate with count 1. The list must not be empty; LockManager
     * checks this before calling.
     */
    public Lock popCandidate() {
        Owner nextCandidate = candidates.get(0);
        List<Owner> newCandidates = new ArrayList<>(candidates);
        newCandidates.remove(0);
        return new Lock(nextCandidate, 1, newCandidates);
    }

    /**
     * Removes every candidate equal to the given owner. An empty result means that owner was no
     * longer waiting.
     */
    public Optional<Lock> dropCandidate(Owner toBeRemoved) {
        List<Owner> newCandidates = candidates.stream().filter(owner -> !owner.equals(toBeRemoved))
                .collect(Collectors.toList());
        if (newCandidates.size() == candidates.size()) {
            return Optional.empty();
        }
        return Optional.of(new Lock(currentOwner, count, newCandidates));

    }

    @Override
    public String toString() {
        return "Lock{" +
                "currentOwner=" + currentOwner +
                ", count=" + count +
                ", candidates=" + candidates +
                '}';
    }
}
