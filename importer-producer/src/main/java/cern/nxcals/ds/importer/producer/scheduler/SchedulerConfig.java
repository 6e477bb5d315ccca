/*
 * Mutable holder pairing an int group id with a schedule string; Lombok's @Data generates
 * accessors, equals, hashCode and toString.
 */
package cern.nxcals.ds.importer.producer.scheduler;

import lombok.Data;

@Data
public class SchedulerConfig {
    private int groupId;
    /**
     * Stays null until a setter assigns it.
     */
    private String scheduledAtCron;
}
