/*
 * Contract for writing one archive status onto the given ids of a bill entity, returning a text
 * result.
 */
package kd.taxc.tsate.mservice.api.sbpz;

import java.util.Set;

/**
 * Micro service: write the archive status back to declaration vouchers.
 */
public interface SbpzArchiveWriteBackMService {

    String writeBack(String archiveStatus, String billEntityNumber, Set<Long> ids);
}
