package cern.nxcals.ds.importer.producer.scheduler;

import lombok.Data;

@Data
public class SchedulerConfig {
    private int groupId;
    private String scheduledAtCron;

    public int getGroupId() {
        return groupId;
    }

    public String getScheduledAtCron() {
        return scheduledAtCron;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setScheduledAtCron(String scheduledAtCron) {
        this.scheduledAtCron = scheduledAtCron;
    }
}
