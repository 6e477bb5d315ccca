package cern.nxcals.api.extraction.metadata.feign;

/**
 * Client of the partition resource; nothing calls it yet, so it holds no calls.
 */
public interface PartitionClient {
}
