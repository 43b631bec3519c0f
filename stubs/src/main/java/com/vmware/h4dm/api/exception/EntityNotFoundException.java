// Stand-in for the data mover API's EntityNotFoundException: the data mover holds no entity (task, location, site) with the given id.
package com.vmware.h4dm.api.exception;

public class EntityNotFoundException extends RuntimeException {
    public final String id;

    public EntityNotFoundException(String id) {
        super("Entity not found: " + id);
        this.id = id;
    }
}
