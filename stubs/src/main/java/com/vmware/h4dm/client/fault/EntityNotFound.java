// Stand-in for the data mover client library's EntityNotFound fault: the data mover holds no entity with the id.
package com.vmware.h4dm.client.fault;

public class EntityNotFound extends ApiFault {
    public EntityNotFound(String id) {
        super("EntityNotFound", "Entity " + id + " not found", id);
    }
}
