package cern.nxcals.ds.importer.metadata.hierarchy;

import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.metadata.HierarchyService;
import cern.nxcals.api.extraction.metadata.VariableService;
import cern.nxcals.ds.importer.metadata.hierarchy.exception.UnregisteredHierarchyParentException;
import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.hierarchy.model.LocalHierarchy;
import cern.nxcals.ds.importer.metadata.query.ConditionBuilder;
import cern.nxcals.ds.importer.metadata.variable.exception.VariableNotFoundException;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Service to be used to register hierarchies and attach variables to them, in the hierarchy
 * system. The TIM program takes it but does not call it.
 */
@Component
public class HierarchyRegistrationService {

    private static final Logger log = LoggerFactory.getLogger(HierarchyRegistrationService.class);

    private final HierarchyService hierarchyService;
    private final VariableService variableService;
    private final ConditionBuilder conditionBuilder;
    private final SystemSpec hierarchySystemSpec;

    @Autowired
    public HierarchyRegistrationService(HierarchyService hierarchyService, VariableService variableService,
                                        ConditionBuilder conditionBuilder,
                                        @Qualifier("hierarchySystemSpec") SystemSpec hierarchySystemSpec) {
        this.hierarchyService = Objects.requireNonNull(hierarchyService);
        this.variableService = Objects.requireNonNull(variableService);
        this.conditionBuilder = Objects.requireNonNull(conditionBuilder);
        this.hierarchySystemSpec = Objects.requireNonNull(hierarchySystemSpec);
    }

    /**
     * Registers the hierarchy under its parent's path (top level without parent path) and marks
     * it registered. A hierarchy already present at its path is not created again.
     * @throws UnregisteredHierarchyParentException when the parent is not registered
     */
    public void registerHierarchy(LocalHierarchy hierarchy) {
        Hierarchy parent = null;
        if (hierarchy.getParentNodePath() != null) {
            parent = findHierarchy(hierarchy.getParentNodePath()).orElseThrow(() -> new UnregisteredHierarchyParentException(
                    String.format("The parent %s of hierarchy %s is not registered", hierarchy.getParentNodePath(),
                            hierarchy.getName())));
        }
        String nodePath = (parent == null ? "" : parent.getNodePath()) + "/" + hierarchy.getName();
        if (findHierarchy(nodePath).isPresent()) {
            log.debug("The hierarchy {} is already registered, skipping registration", nodePath);
        } else {
            hierarchyService.create(Hierarchy.builder().name(hierarchy.getName()).description(hierarchy.getDescription())
                    .parent(parent).systemSpec(hierarchySystemSpec).build());
        }
        hierarchy.setRegistered(true);
    }

    /**
     * Attaches the variables, found by name, to the registered hierarchy at their hierarchy path
     * (the local hierarchy of the given id) and marks them registered. Nothing is attached when
     * the hierarchy or one of the variables is not found.
     */
    public void registerHierarchyVariables(Long hierarchyId, List<HierarchyVariable> hierarchyVariables) {
        String path = hierarchyVariables.get(0).getHierarchyPath();
        Hierarchy hierarchy = findHierarchy(path).orElseThrow(() -> new IllegalStateException(
                String.format("The hierarchy %s (id %d) is not registered", path, hierarchyId)));
        Set<Variable> variables = variableService.findAll(conditionBuilder.createManyVariablesCondition(hierarchyVariables));
        Set<String> found = variables.stream().map(v -> v.getVariableName().toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        List<String> missing = hierarchyVariables.stream().map(HierarchyVariable::getVariableName)
                .filter(name -> !found.contains(name.toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        if (!missing.isEmpty()) {
            throw new VariableNotFoundException(String.format("The variables %s of hierarchy %s were not found", missing, path));
        }
        hierarchyService.addVariables(hierarchy.getId(), variables.stream().map(Variable::getId).collect(Collectors.toSet()));
        hierarchyVariables.forEach(v -> v.setRegistered(true));
    }

    private Optional<Hierarchy> findHierarchy(String path) {
        return hierarchyService.findOne(conditionBuilder.createHierarchyCondition(path));
    }
}
