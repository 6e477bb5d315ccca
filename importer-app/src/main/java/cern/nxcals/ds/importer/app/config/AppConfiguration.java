/*
 * Spring wiring for the importer: the transfer-group settings bound under
 * "producer.transfer.group" drive the rest. They size a task scheduler at one thread per
 * configured group and yield the set of distinct group ids. The file also provides a default
 * conversion service and a batch converter keyed on the "application_arcgroup" column name.
 */
package cern.nxcals.ds.importer.app.config;

import cern.nxcals.ds.importer.common.Utils;
import cern.nxcals.ds.importer.producer.DefaultBatchConverter;
import cern.nxcals.ds.importer.producer.scheduler.SchedulerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
public class AppConfiguration {

    @Bean
    public static ConversionService conversionService() {
        return new DefaultConversionService();
    }

    /**
     * Spring calls shutdown when the context closes, so the scheduler's threads stop with the
     * application.
     */
    @Bean(destroyMethod = "shutdown")
    public ThreadPoolTaskScheduler dataCheckExecutor(List<SchedulerConfig> schedulerConfigs) {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setThreadFactory(Utils.createThreadFactory("scheduler-%d"));
        // One thread per configured group entry, so three group entries give a pool of three
        // threads.
        scheduler.setPoolSize(schedulerConfigs.size());
        scheduler.initialize();
        return scheduler;
    }

    @Bean
    @ConfigurationProperties(prefix = "producer.transfer.group")
    public List<SchedulerConfig> schedulerConfigs() {
        // Spring fills this empty list from the indexed entries under the prefix after the method
        // returns.
        return new ArrayList<>();
    }

    @Bean
    public Set<Integer> groupIds(List<SchedulerConfig> schedulerConfigs) {
        // Collecting into a set merges entries that share a group id, so two configs for group 5
        // give one element.
        return schedulerConfigs.stream().map(SchedulerConfig::getGroupId).collect(Collectors.toSet());
    }

    @Bean
    public DefaultBatchConverter defaultBatchConverter() {
        // The same name is used as a column alias in WinCCOABatchDAO's data queries.
        return new DefaultBatchConverter("application_arcgroup");
    }

}
