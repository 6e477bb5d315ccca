package cern.nxcals.ds.importer.metadata.consistency;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.metadata.VariableService;
import cern.nxcals.api.extraction.metadata.queries.Variables;
import cern.nxcals.ds.importer.metadata.dao.MetadataDAO;
import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Compares the local metadata with the platform: a variable registered locally is inconsistent
 * when the platform does not hold it as registered (present, by name ignoring case, with a
 * config). The count goes to the metadata.inconsistent gauge.
 */
@Component
public class MetadataConsistencyChecker {

    private static final Logger log = LoggerFactory.getLogger(MetadataConsistencyChecker.class);

    private final MetadataDAO metadataDAO;
    private final VariableService variableService;
    private final SystemSpec systemSpec;
    private final MetadataStatsCollector statsCollector;

    @Autowired
    public MetadataConsistencyChecker(MetadataDAO metadataDAO, VariableService variableService,
                                      @Qualifier("variableSystemSpec") SystemSpec systemSpec,
                                      MetadataStatsCollector statsCollector) {
        this.metadataDAO = Objects.requireNonNull(metadataDAO);
        this.variableService = Objects.requireNonNull(variableService);
        this.systemSpec = Objects.requireNonNull(systemSpec);
        this.statsCollector = Objects.requireNonNull(statsCollector);
    }

    /**
     * Returns the number of locally registered variables that the platform does not hold as
     * registered. One query fetches the variables of the system.
     */
    public int check() {
        Set<String> registeredInPlatform = variableService.findAll(Variables.suchThat().systemId().eq(systemSpec.getId()))
                .stream()
                .filter(v -> !CollectionUtils.isEmpty(v.getConfigs()))
                .map(v -> v.getVariableName().toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        List<String> inconsistent = metadataDAO.getRegisteredVariables().stream()
                .map(LocalVariable::getName)
                .filter(name -> !registeredInPlatform.contains(name.toLowerCase(Locale.ROOT)))
                .collect(Collectors.toList());
        log.debug("Variables registered locally but not in NXCALS: {}", inconsistent);
        statsCollector.inconsistentMetadata(inconsistent.size());
        return inconsistent.size();
    }
}
