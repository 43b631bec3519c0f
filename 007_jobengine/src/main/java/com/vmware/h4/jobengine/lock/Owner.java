/*
 * Identifies a lock holder or waiter by id and carries the callbacks LockManager invokes for it:
 * onLocked on a grant and onTimeout on expiry, each run through runner with configurers applied.
 * Equality covers all five fields, so two candidates with the same id but different callbacks are
 * distinct. Lock.dropCandidate therefore removes only owners equal in every field.
 */
package com.vmware.h4.jobengine.lock;

import com.vmware.h4.jobengine.ThreadConfigurer;

import java.util.List;
import java.util.Objects;

public class Owner {

    public final String id;

    public final Runnable onLocked;

    public final Runnable onTimeout;

    public final DelayedRunner runner;

    public final List<ThreadConfigurer<?>> configurers;

    public Owner(String id, Runnable onLocked, Runnable onTimeout, DelayedRunner runner,
                 List<ThreadConfigurer<?>> configurers) {
        this.id = id;
        this.onLocked = onLocked;
        this.onTimeout = onTimeout;
        this.runner = runner;
        this.configurers = configurers;
    }

    @Override
    public String toString() {
        // Shows only the id, as it appears in LockManager's log messages.
        return "" + id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Owner)) return false;
        Owner owner = (Owner) o;
        return Objects.equals(id, owner.id) &&
                Objects.equals(onLocked, owner.onLocked) &&
                Objects.equals(onTimeout, owner.onTimeout) &&
                Objects.equals(runner, owner.runner) &&
                Objects.equals(configurers, owner.configurers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, onLocked, onTimeout, runner, configurers);
    }
}
