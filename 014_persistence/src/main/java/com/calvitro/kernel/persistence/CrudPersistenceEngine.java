package com.calvitro.kernel.persistence;

/**
 * K1 SQL and NoSQL implementations should extend this interface
 */
public interface CrudPersistenceEngine extends Updateable, Crud {

}
