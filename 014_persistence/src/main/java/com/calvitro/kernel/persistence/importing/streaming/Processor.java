package com.calvitro.kernel.persistence.importing.streaming;

/**
 * Abstract interface pointing that every streaming processor class should play one out of three roles -
 * convert source data to internal format {@link ImportEntity} where payload is a {@link java.util.Map},
 * executors over collection of entities {@link BatchProcessor},
 * single entity execution process, optionally returning new element instead of current one {@link SingleProcessor}
 * actual executor which writes kernel entities or records to DB via DAO classes, acts like consumer of the streaming
 * data process
 */
public interface Processor
{
}
