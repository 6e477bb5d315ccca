/*
 * Registers and renames variables in the metadata service through VariableService, EntityService
 * and VariableChangelogService, with every lookup condition built by ConditionBuilder.
 * registerVariable creates or updates a variable whose single config points at its entity's
 * "value" field. changeVariable may rename the entity first, then rejects a clash with another
 * existing variable, then updates the old-named variable. getVariableRenameInstant reads the time
 * of the latest matching changelog. The only state is the injected services and the system spec
 * stamped on each registered variable.
 */
package cern.nxcals.ds.importer.metadata.variable;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.domain.VariableChangelog;
import cern.nxcals.api.domain.VariableConfig;
import cern.nxcals.api.extraction.metadata.EntityService;
import cern.nxcals.api.extraction.metadata.VariableChangelogService;
import cern.nxcals.api.extraction.metadata.VariableService;
import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.api.extraction.metadata.queries.VariableChangelogs;
import cern.nxcals.api.extraction.metadata.queries.Variables;
import cern.nxcals.ds.importer.metadata.query.ConditionBuilder;
import cern.nxcals.ds.importer.metadata.variable.exception.RenameVariableException;
import cern.nxcals.ds.importer.metadata.variable.exception.VariableChangelogNotFoundException;
import cern.nxcals.ds.importer.metadata.variable.exception.VariableNotFoundException;
import cern.nxcals.ds.importer.metadata.variable.exception.VariableRegistrationException;
import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Service to be used to register variables
 */
@Component
public class VariableRegistrationService {

    private static final Logger log = LoggerFactory.getLogger(VariableRegistrationService.class);

    private final SystemSpec systemSpec;
    private final VariableService variableService;
    private final EntityService entityService;
    private final VariableChangelogService variableChangelogService;
    private final ConditionBuilder conditionBuilder;

    @Autowired
    public VariableRegistrationService(@Qualifier("variableSystemSpec") SystemSpec systemSpec,
                                       VariableService variableService,
                                       EntityService entityService,
                                       VariableChangelogService variableChangelogService,
                                       ConditionBuilder conditionBuilder) {
        // Only the three services are null-checked here, so a null systemSpec or conditionBuilder
        // shows up only when first used.
        this.systemSpec = systemSpec;
        this.variableService = Objects.requireNonNull(variableService);
        this.entityService = Objects.requireNonNull(entityService);
        this.variableChangelogService = Objects.requireNonNull(variableChangelogService);
        this.conditionBuilder = conditionBuilder;
    }

    /**
    * Register a variable based on the local variable.
    * In case the variable already exists, the data will be updated.
    */
    public void registerVariable(LocalVariable variable) {
        // A variable counts as registered only if it exists and has at least one config; one found
        // with no configs is updated rather than created.
        Variable foundVariable = getVariableFor(variable.getName()).orElse(null);
        if (foundVariable != null && !CollectionUtils.isEmpty(foundVariable.getConfigs())) {
            log.debug("The variable {} is already registered, skipping registration", variable.getName());
            return;
        }
        // The entity is looked up under the variable's own name, and a missing entity throws
        // before anything is written.
        Entity entity = getEntityFor(variable.getName()).orElseThrow(() -> new VariableRegistrationException(
                String.format("The entity for variable %s has not been registered", variable.getName())));
        VariableConfig varConfData = VariableConfig.builder()
                .entityId(entity.getId())
                .fieldName("value")
                .build();

        // This set holds just this one config, so on update it replaces whatever configs the found
        // variable had.
        SortedSet<VariableConfig> varConfSet = new TreeSet<>();
        varConfSet.add(varConfData);

        // Starting from the found variable's builder keeps its id and any field not set below, so
        // the update targets the existing record.
        Variable.Builder builder = foundVariable != null ? foundVariable.toBuilder() : Variable.builder();

        Variable varData = builder
                .systemSpec(systemSpec)
                .variableName(variable.getName())
                .description(variable.getDescription())
                .unit(variable.getUnit())
                .configs(varConfSet)
                .declaredType(variable.getDeclaredType())
                .build();

        if (foundVariable == null) {
            variableService.create(varData);
        } else {
            variableService.update(varData);
        }
    }

    /**
     * Change the details of a variable like rename, description, unit or declared type
     * @param change the variable change data
     * @throws RenameVariableException in case the rename of the variable cannot be done correctly
     */
    public void changeVariable(VariableChange change) {
        // If an entity already has the new name, it is left as is; otherwise the entity under the
        // old name, if any, takes the new name.
        Optional<Entity> entityWithNewName = getEntityFor(change.getNewName());
        if (!entityWithNewName.isPresent()) {
            tryToRenameOldEntityFor(change);
        }
        Variable variableWithNewName = getVariableFor(change.getNewName()).orElse(null);
        // Equal old and new names mean only the details change, so an existing variable is
        // expected. For example, renaming "A" to "B" while "B" exists throws here, and the entity
        // rename done above is not undone.
        if (variableWithNewName != null && !change.getOldName().equals(change.getNewName())) {
            throw new RenameVariableException(String.format("The variable '%s' already exists", change.getNewName()));
        }
        updateVariable(change);
    }

    /**
     * Get the variable rename instant for the provided change
     * @param change the variable change data
     * @return the changelog time
     */
    public Instant getVariableRenameInstant(VariableChange change) {
        // The lookup uses the new name because, once the rename has been applied, the variable
        // carries that name.
        Variable variableWithNewName = getVariableFor(change.getNewName()).orElse(null);
        if (variableWithNewName == null) {
             throw new VariableNotFoundException(String.format("The variable %s was not found!", change.getNewName()));
        }
        VariableChangelog changelog = getChangelogFor(variableWithNewName.getId(), change).orElse(null);
        if (changelog == null) {
            throw new VariableChangelogNotFoundException(String.format("The changelog for the variable rename %s -> %s was not found!", change.getOldName(), change.getNewName()));
        }
        return changelog.getCreateTimeUtc();
    }

    /**
     * Returns after logging when no entity has the old name, so changeVariable goes on without an
     * entity rename.
     */
    private void tryToRenameOldEntityFor(VariableChange change) {
        String name = change.getOldName();
        Entity entity = getEntityFor(name).orElse(null);

        if (entity == null) {
            log.info("No entity found with {} name to be changed", name);
            return;
        }

        log.debug("Renaming entity {} : {} => {}", entity.getId(), change.getOldName(), change.getNewName());
        // The entity's key values are replaced by a map with the single key "variable_name" set to
        // the new name.
        Entity newEntity = entity.toBuilder().entityKeyValues(Collections.singletonMap("variable_name", change.getNewName())).build();
        entityService.updateEntities(Collections.singleton(newEntity));
    }

    private void updateVariable(VariableChange change) {
        String oldName = change.getOldName();
        Variable variable = getVariableFor(oldName).orElse(null);

        // A missing old-named variable is only logged, so changeVariable completes without writing
        // anything.
        if (variable == null) {
            log.debug("No variable found with {} name to be changed", oldName);
            return;
        }

        log.debug("Renaming variable {} : {} => {}", variable.getId(), change.getOldName(), change.getNewName());
        // Description, unit and declared type are copied from the change as given, replacing the
        // stored values, while the id and configs are kept.
        Variable updated = variable.toBuilder()
                .variableName(change.getNewName())
                .description(change.getDescription())
                .unit(change.getUnit())
                .declaredType(change.getDeclaredType())
                .build();

        variableService.update(updated);
    }

    private Optional<Variable> getVariableFor(String name) {
        Condition<Variables> condition = conditionBuilder.createVariableCondition(name);
        return variableService.findOne(condition);
    }

    private Optional<Entity> getEntityFor(String name) {
        Condition<Entities> condition = conditionBuilder.createEntityCondition(name);
        return entityService.findOne(condition);
    }

    // Returns the most recent changelog matching the rename, if any
    private Optional<VariableChangelog> getChangelogFor(long variableId, VariableChange change) {
        // Ordering by create time makes last() the most recent changelog. Changelogs with equal
        // create times count as one, and the first one added is kept.
        TreeSet<VariableChangelog> changes = new TreeSet<>(Comparator.comparing(VariableChangelog::getCreateTimeUtc));
        Condition<VariableChangelogs> condition = conditionBuilder.createVariableChangeCondition(variableId, change.getOldName(), change.getNewName());
        changes.addAll(variableChangelogService.findAll(condition));
        return changes.isEmpty() ? Optional.empty() : Optional.ofNullable(changes.last());
    }

    /**
     * Verify if the provided variable is registered in the Metadata Service
     * @param variable the metadata variable
     * @return true in case the variable is registered or false otherwise
     */
    public boolean verifyRegisteredVariable(LocalVariable variable) {
        Variable foundVariable = getVariableFor(variable.getName()).orElse(null);
        // Uses the same test that makes registerVariable skip a variable: it exists and has a
        // non-empty config set.
        return (foundVariable != null && !CollectionUtils.isEmpty(foundVariable.getConfigs()));
    }

}
