/*
 * Builds one Spark dataset of rows for a query from the entity resources found for it, reading
 * from HBase and HDFS and joining the results with union. createDataset passes the input to
 * collectDatasetFrom. That method maps the query's columns through the ColumnMapper, splits the
 * query window between the sources, and groups resources by partition, schema and clipped window.
 * Each group becomes a DatasetCriteria for the matching creator, carrying a column projection
 * built one way for variable searches and another for entity searches. Common columns such as
 * entity id and timestamp are then added to each projection. When no resource or criteria is
 * found, an empty dataset with the default projection is built instead, and the finalizer is
 * applied to whichever dataset results.
 */
package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.EntitySchema;
import cern.nxcals.api.domain.Partition;
import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.extraction.data.ExtractionUtils;
import cern.nxcals.api.extraction.data.builders.fluent.QueryData;
import cern.nxcals.common.Schemas;
import cern.nxcals.common.SystemFields;
import cern.nxcals.common.domain.EntityResource;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.net.URI;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Value;

import org.apache.avro.Schema;
import org.apache.commons.collections.CollectionUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("squid:S00101")
public class DatasetServiceImpl implements DatasetService {
    private static final Logger log = LoggerFactory.getLogger(DatasetServiceImpl.class);

    private final DatasetCreator<HBaseResource> hBaseCreator;
    private final DatasetCreator<Set<URI>> hdfsCreator;
    private final DatasetCreator<Void> emptyDataSetCreator;
    private final ColumnMapper columnMapper;
    /**
     * Gives the timestamp field of a system by system name; its name decides whether a stamp
     * column must be added to a projection.
     */
    private final Function<String, Schema.Field> stampFieldProvider;
    /**
     * Gives the system definition fields that entity searches add when the projection does not
     * already read them.
     */
    private final Function<String, List<Schema.Field>> systemDefinitionFieldsProvider;
    /**
     * Applied with the original input to every dataset createDataset returns, including empty
     * ones.
     */
    private final BiFunction<ResourcesAndQuery, Dataset<Row>, Dataset<Row>> datasetFinalizer;
    /**
     * Used only to split the query time window between HBase and HDFS.
     */
    private final Clock clock;

    /**
     * Package-level constructor that falls back to the default column mapper and the system
     * default clock.
     */
    DatasetServiceImpl(DatasetCreator<HBaseResource> hBaseCreator, DatasetCreator<Set<URI>> hdfsCreator,
            DatasetCreator<Void> emptyDataSetCreator, Function<String, Schema.Field> stampFieldProvider,
            Function<String, List<Schema.Field>> systemDefinitionFieldsProvider,
            BiFunction<ResourcesAndQuery, Dataset<Row>, Dataset<Row>> datasetFinalizer) {
        this(hBaseCreator, hdfsCreator, emptyDataSetCreator, ColumnMapper.DEFAULT_MAPPER, stampFieldProvider,
                systemDefinitionFieldsProvider, datasetFinalizer, Clock.systemDefaultZone());
    }

    public DatasetServiceImpl(DatasetCreator<HBaseResource> hBaseCreator, DatasetCreator<Set<URI>> hdfsCreator,
            DatasetCreator<Void> emptyDataSetCreator, ColumnMapper columnMapper,
            Function<String, Schema.Field> stampFieldProvider,
            Function<String, List<Schema.Field>> systemDefinitionFieldsProvider,
            BiFunction<ResourcesAndQuery, Dataset<Row>, Dataset<Row>> datasetFinalizer, Clock clock) {
        this.hBaseCreator = hBaseCreator;
        this.hdfsCreator = hdfsCreator;
        this.emptyDataSetCreator = emptyDataSetCreator;
        this.columnMapper = columnMapper;
        this.stampFieldProvider = stampFieldProvider;
        this.systemDefinitionFieldsProvider = systemDefinitionFieldsProvider;
        this.datasetFinalizer = datasetFinalizer;
        this.clock = clock;
    }

    @Override
    public Dataset<Row> createDataset(ResourcesAndQuery input) {
        Objects.requireNonNull(input, "Query for resources cannot be null!");
        return datasetFinalizer.apply(input, collectDatasetFrom(input));
    }

    /**
     * Returns the union of all source datasets. When there are no resources, or no source yields
     * criteria, it returns an empty dataset with the default projection. Alias columns still
     * missing afterwards are added as nulls.
     */
    private Dataset<Row> collectDatasetFrom(ResourcesAndQuery input) {
        //check at the beginning - nothing found!
        if (CollectionUtils.isEmpty(input.getResources())) {
            return createEmptyDataset(input);
        }
        List<ColumnMapping> columnMappings = columnMapper.apply(input);
        Collection<Dataset<Row>> sets = getDatasets(input, columnMappings);

        // Dataset.union matches columns by position, so the sets must share one column order;
        // entity projections are sorted by qualified name for this.
        Dataset<Row> result = sets.stream().reduce(Dataset::union).orElse(createEmptyDataset(input));
        return verifyColumns(result, input.getQuery().getAliasFields());
    }

    /**
     * Adds a null literal column for each alias the dataset lacks, so callers can select every
     * alias even when no partition supplied it; columns already present are left unchanged.
     */
    private Dataset<Row> verifyColumns(Dataset<Row> dataset, Map<String, List<String>> aliases) {
        for (String alias : aliases.keySet()) {
            if (Stream.of(dataset.columns()).noneMatch(c -> c.equals(alias))) {
                dataset = dataset.withColumn(alias, functions.lit(null));
            }
        }
        return dataset;
    }

    /**
     * Builds up to three datasets. Updatable partitions are read from HBase over the whole query
     * window. Non-updatable partitions are read from HBase and from HDFS over their own
     * sub-windows. A source is skipped when its window is absent or no criteria match it.
     */
    private Collection<Dataset<Row>> getDatasets(ResourcesAndQuery input, List<ColumnMapping> mappings) {
        DataSourceTimeWindow dsTimeWindows = DataSourceTimeWindow.getTimeWindows(input.getTimeWindow(), clock);

        Collection<Dataset<Row>> sets = new ArrayList<>(2);
        // getCriteria returns null when nothing matches; Optional.map turns that into an empty
        // Optional, and the emptiness filter drops empty lists as well.
        Optional.ofNullable(input.getTimeWindow())
                .map(tw -> getCriteria(input, mappings, this::getHBaseResourcesFrom, input.getTimeWindow(), true))
                .filter(CollectionUtils::isNotEmpty)
                .map(hBaseCreator)
                .ifPresent(sets::add);

        dsTimeWindows.getHbaseTimeWindow()
                .map(tw -> getCriteria(input, mappings, this::getHBaseResourcesFrom, tw, false))
                .filter(CollectionUtils::isNotEmpty)
                .map(hBaseCreator)
                .ifPresent(sets::add);

        dsTimeWindows.getHdfsTimeWindow()
                .map(tw -> getCriteria(input, mappings, this::getHdfsResourcesFrom, tw, false))
                .filter(CollectionUtils::isNotEmpty)
                .map(hdfsCreator)
                .ifPresent(sets::add);

        return sets;
    }

    /**
     * Builds a single projection-only criteria, so the empty dataset still has the common columns
     * a real result would have: entity id, timestamp and, depending on the search type, the value
     * column or the system definition fields.
     */
    private Dataset<Row> createEmptyDataset(ResourcesAndQuery input) {
        QueryData<Dataset<Row>> query = input.getQuery();
        List<ColumnMapping> defaults = getDefaultMappings(input.isVariableSearch());
        List<ColumnMapping> columnMappings = enhanceWithCommonMappings(defaults, query.getSystem(),
                query.isVariableSearch());
        return emptyDataSetCreator.apply(Collections.singletonList(DatasetCriteria.ofProjection(columnMappings)));
    }

    /**
     * Variable searches always expose a string value column, so even an empty result has one.
     */
    private List<ColumnMapping> getDefaultMappings(boolean isVariableSearch) {
        return isVariableSearch ?
                Collections.singletonList(
                        ColumnMapping.builder().fieldName(SystemFields.NXC_EXTR_VALUE.getValue())
                                .fieldSchema(ExtractionUtils.STRING_SCHEMA)
                                .dataType(DataTypes.StringType)
                                .build()) :
                Collections.emptyList();
    }

    /**
     * Returns null rather than an empty list when no resource overlaps the window with the wanted
     * updatability; the caller's Optional chain handles both.
     */
    private <T> List<DatasetCriteria<T>> getCriteria(ResourcesAndQuery input, List<ColumnMapping> mappings,
            Function<List<EntityResource>, Optional<T>> resourceMaker, TimeWindow tw, boolean isDataUpdatable) {
        Map<ResourcePartition, List<EntityResource>> entitiesByPartition = getResourcePartitions(input.getResources(),
                tw, isDataUpdatable);

        if (entitiesByPartition.isEmpty()) {
            return null;
        }
        return createCriteria(entitiesByPartition, input.getQuery(), resourceMaker, mappings);
    }

    /**
     * All resources in one group share partition and schema, so their tables must collapse into a
     * single HBaseResource in the set; any other count fails with IllegalArgumentException.
     */
    private Optional<HBaseResource> getHBaseResourcesFrom(List<EntityResource> involvedResources) {
        if (CollectionUtils.isEmpty(involvedResources)) {
            log.debug("No entity resources matching query, will return empty HBase resource!");
            return Optional.empty();
        }
        Set<HBaseResource> hBase = involvedResources.stream()
                .map(r -> r.getResource().getHbaseTableNames().stream()
                        .map(
                                table -> new HBaseResource(table, r.getEntityHistory().getEntitySchema()
                                        .getSchema(),
                                        r.getResource().getHbaseNamespace()))
                        .collect(Collectors.toSet()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        Preconditions.checkArgument(hBase.size() == 1,
                "Internal error, found " + hBase.size()
                        + " HBase tables for the same system, partition and schema");
        return Optional.of(Iterables.getOnlyElement(hBase));
    }

    /**
     * Merges the HDFS paths of all resources into one set, dropping duplicates; an empty input
     * gives no resource.
     */
    private Optional<Set<URI>> getHdfsResourcesFrom(List<EntityResource> resources) {
        if (CollectionUtils.isEmpty(resources)) {
            return Optional.empty();
        }
        Set<URI> hdfsResources = resources.stream()
                .flatMap(r -> r.getResource().getHdfsPaths().stream())
                .collect(Collectors.toSet());
        return Optional.of(hdfsResources);
    }

    /**
     * Keeps resources that overlap tw and whose partition updatability equals isDataUpdatable. It
     * groups them by partition, schema and overlap window. For example, a resource valid from t0
     * to t10 queried over t5 to t20 is keyed with window t5 to t10, so resources with different
     * validity can fall into separate groups.
     */
    private Map<ResourcePartition, List<EntityResource>> getResourcePartitions(Collection<EntityResource> resources,
            TimeWindow tw, boolean isDataUpdatable) {
        return resources.stream()
                .filter(r -> r.getTimeWindow().intersects(tw) && r.getEntityHistory().getPartition().getProperties()
                        .isUpdatable() == isDataUpdatable)
                .collect(Collectors.groupingBy(r -> new ResourcePartition(r, r.getTimeWindow().intersect(tw))));
    }

    /**
     * Produces one criteria per group. For field-bound variable searches it instead produces one
     * criteria per mapping, limited to resources whose schema has that field. A group or mapping
     * for which resourceMaker yields nothing adds no criteria.
     */
    private <T> List<DatasetCriteria<T>> createCriteria(
            Map<ResourcePartition, List<EntityResource>> entitiesByPartition,
            QueryData<Dataset<Row>> queryData,
            Function<List<EntityResource>, Optional<T>> resourceMaker,
            List<ColumnMapping> mappings) {
        List<DatasetCriteria<T>> ret = new ArrayList<>();
        for (Map.Entry<ResourcePartition, List<EntityResource>> entry : entitiesByPartition.entrySet()) {
            ResourcePartition partition = entry.getKey();
            List<EntityResource> entityResources = entry.getValue();

            ResourceProjection projection =
                    createProjection(partition.getEntitySchema().getSchema(), entityResources, queryData, mappings);

            if (projection.isSingleFieldBoundVariableSearch()) {
                for (ColumnMapping singleFieldMapping : projection.getMappings()) {
                    List<EntityResource> matchingResources = filterByMapping(entityResources, singleFieldMapping);
                    resourceMaker.apply(matchingResources)
                            .map(resources -> criteriaOf(Collections.singletonList(singleFieldMapping),
                                    createSelection(matchingResources, partition), resources, queryData))
                            .ifPresent(ret::add);
                }
            } else {
                resourceMaker.apply(entityResources)
                        .map(resources -> criteriaOf(projection.getMappings(),
                                createSelection(entityResources, partition), resources, queryData))
                        .ifPresent(ret::add);
            }
        }
        return ret;
    }

    /**
     * Avro's Schema.getField returns null for an absent field, which is what
     * entitySchemaContainsField tests.
     */
    private List<EntityResource> filterByMapping(List<EntityResource> entityResources, ColumnMapping mapping) {
        return entityResources.stream().filter(e -> entitySchemaContainsField(e, mapping.getFieldName()))
                .collect(Collectors.toList());
    }

    private boolean entitySchemaContainsField(EntityResource entityResource, String fieldName) {
        return entityResource.getEntityHistory().getEntitySchema().getSchema().getField(fieldName) != null;
    }

    /**
     * Appends the common columns for the selection's system, so each criteria carries a complete
     * projection.
     */
    private <T> DatasetCriteria<T> criteriaOf(List<ColumnMapping> mappings, SelectionCriteria selection, T resources,
            QueryData<Dataset<Row>> queryData) {
        List<ColumnMapping> projection = enhanceWithCommonMappings(mappings,
                selection.getSystemSpec().getName(), queryData.isVariableSearch());
        return new DatasetCriteria<>(projection, resources, selection);
    }

    /**
     * A variable search uses the field-bound projection as soon as any resource's variable config
     * names a field. Otherwise the schema-based entity projection applies, including to variable
     * searches without bound fields.
     */
    private ResourceProjection createProjection(Schema schema, List<EntityResource> resources,
            QueryData<Dataset<Row>> queryData, List<ColumnMapping> globalMappings) {
        if (queryData.isVariableSearch()) {
            boolean isFieldBound = resources.stream().anyMatch(r -> r.getVariableConfig().getFieldName() != null);
            if (isFieldBound) {
                return variablesProjection(resources, globalMappings);
            }
        }
        return entitiesProjection(schema, globalMappings, queryData);
    }

    /**
     * A single global mapping is used as it is. Otherwise only the mappings for fields the
     * variables are bound to remain. Both results are flagged, so createCriteria splits them per
     * field.
     */
    private ResourceProjection variablesProjection(List<EntityResource> resources,
            List<ColumnMapping> globalMappings) {
        if (globalMappings.size() == 1) {
            return new ResourceProjection(globalMappings, true);
        }
        Set<String> variableFields = resources.stream()
                .map(r -> r.getVariableConfig().getFieldName())
                .collect(Collectors.toSet());

        List<ColumnMapping> unionMappings = globalMappings.stream()
                .filter(m -> variableFields.contains(m.getFieldName()))
                .collect(Collectors.toList());

        return new ResourceProjection(unionMappings, true);
    }

    private ResourceProjection entitiesProjection(Schema schema, List<ColumnMapping> globalMappings,
            QueryData<Dataset<Row>> queryData) {
        List<ColumnMapping> partitionMappings = new ArrayList<>(globalMappings.size());
        Set<String> schemaFieldNames = schema.getFields().stream().map(Schema.Field::name)
                .collect(Collectors.toSet());
        // A field found in the schema keeps its mapping. A field absent from the schema and from
        // every alias's candidate list stays as a column with a null field name. Absent alias
        // candidates are dropped, because the alias steps below deal with them.
        for (ColumnMapping mapping : globalMappings) {
            if (schemaFieldNames.contains(mapping.getFieldName())) {
                partitionMappings.add(mapping);
            } else {
                if (queryData.getAliasFields().values().stream()
                        .noneMatch(set -> set.contains(mapping.getFieldName()))) {
                    partitionMappings.add(mapping.toBuilder().fieldName(null).build());
                }
            }
        }

        pickOnlyOneColumnForAlias(partitionMappings, queryData);

        //Make sure we do not miss any aliases, even if some sys fields can be null.
        addMissingAliasesIfNeeded(globalMappings, partitionMappings, queryData);

        // Sorting by qualified name gives projections from different partitions the same column
        // order, which the positional union relies on.
        partitionMappings.sort(Comparator.comparing(ColumnMapping::getQualifiedName));

        return new ResourceProjection(partitionMappings, false);
    }

    /**
     * For each alias, keeps only the mapping of the first candidate field this partition has. For
     * example, with alias current listing I_MEAS then I_REF and both present, the I_REF mapping is
     * removed; if only I_REF is present, it stays.
     */
    private void pickOnlyOneColumnForAlias(List<ColumnMapping> partitionMappings, QueryData<Dataset<Row>> queryData) {
        Set<String> columnNames = partitionMappings.stream().map(ColumnMapping::getFieldName)
                .collect(Collectors.toSet());

        // The lists are copied so that trimming them below does not change the query's alias map.
        Map<String, List<String>> mutableAliasFieldsCopy = copyMap(queryData.getAliasFields());

        mutableAliasFieldsCopy.values().forEach(l -> l.removeIf(field -> !columnNames.contains(field)));
        partitionMappings.removeIf(m -> aliasDoesNotMatchMapping(mutableAliasFieldsCopy, m));
    }

    private Map<String, List<String>> copyMap(Map<String, List<String>> map) {
        return map.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> new ArrayList<>(e.getValue())));
    }

    /**
     * True for a mapping whose alias is in the map but whose field is not that alias's first
     * remaining candidate.
     */
    private boolean aliasDoesNotMatchMapping(Map<String, List<String>> fields, ColumnMapping mapping) {
        return fields.containsKey(mapping.getAlias()) && !fields.get(mapping.getAlias()).get(0)
                .equals(mapping.getFieldName());
    }

    /**
     * When the schema lost an alias entirely, adds the alias back as a column with a null field
     * name. The column is copied from the first global mapping that belongs to the alias, so the
     * union still sees the alias.
     */
    private void addMissingAliasesIfNeeded(List<ColumnMapping> globalMappings, List<ColumnMapping> partitionMappings,
            QueryData<Dataset<Row>> queryData) {
        if (ExtractionUtils.isMapEmpty(queryData.getAliasFields())) {
            return; //Nothing to do
        }
        if (globalMappings.size() == partitionMappings.size()) {
            return; //partition mappings contain everything already
        }
        //find which alias does not exist from the global mappings
        for (Map.Entry<String, List<String>> aliasAndFields : queryData.getAliasFields().entrySet()) {
            if (partitionMappings.stream().noneMatch(m -> m.getAlias().equals(aliasAndFields.getKey()))) {
                Optional<ColumnMapping> exampleAlias = globalMappings.stream()
                        .filter(m -> aliasAndFields.getValue().stream().anyMatch(f -> f.equals(m.getFieldName())) &&
                                m.getAlias().equals(aliasAndFields.getKey()))
                        .findFirst();
                exampleAlias.ifPresent(alias -> partitionMappings.add(alias.toBuilder().fieldName(null).build()));
            }
        }
    }

    /**
     * Returns a copy of mappings extended in this order: the variable field name column for
     * variable searches, the entity id column, the system definition fields for entity searches,
     * and the time field if absent. For variable searches the time field is aliased as the
     * extraction timestamp.
     */
    private List<ColumnMapping> enhanceWithCommonMappings(List<ColumnMapping> mappings, String systemName,
            boolean isVariableSearch) {
        List<ColumnMapping> ret = new ArrayList<>(mappings);

        if (isVariableSearch) {
            //extra column holding the quoted field name, or a null field name unless there is exactly one mapping
            String fieldName = null;
            if (mappings.size() == 1) {
                ColumnMapping fieldMapping = mappings.get(0);

                fieldName = "'" + functions.lit(fieldMapping.getFieldName()) + "'";
            }

            ret.add(ColumnMapping.builder().fieldName(fieldName)
                    .fieldSchema(ExtractionUtils.STRING_SCHEMA)
                    .dataType(DataTypes.StringType)
                    .alias(SystemFields.NXC_EXTR_VARIABLE_FIELD_NAME.getValue())
                    .build());
        }

        // Added unconditionally under the extraction entity id alias, whether or not a mapping
        // already reads this field.
        ret.add(ColumnMapping.builder().fieldName(Schemas.ENTITY_ID.getFieldName())
                .alias(SystemFields.NXC_EXTR_ENTITY_ID.getValue())
                .fieldSchema(Schemas.ENTITY_ID.getSchema())
                .dataType(DataTypes.LongType).build());

        if (!isVariableSearch) {
            addSystemDefinitionFieldsMappingIfNeeded(ret, systemName);
        }
        addTimeFieldMappingWithAliasIfNeeded(ret, systemName, isVariableSearch);
        return ret;
    }

    /**
     * Adds the system's time field when no mapping reads it. When withAlias is set, it then gives
     * the first mapping reading that field the extraction timestamp alias and stops.
     */
    private void addTimeFieldMappingWithAliasIfNeeded(List<ColumnMapping> mappings, String systemName,
            boolean withAlias) {
        Schema.Field timeField = stampFieldProvider.apply(systemName);

        if (mappings.stream().noneMatch(m -> timeField.name().equals(m.getFieldName()))) {
            mappings.add(ColumnMapping.fromField(timeField));
        }
        if (!withAlias) {
            return;
        }

        for (int i = 0; i < mappings.size(); i++) {
            ColumnMapping mapping = mappings.get(i);
            if (timeField.name().equals(mapping.getFieldName())) {
                mappings.set(i, mapping.toBuilder().alias(SystemFields.NXC_EXTR_TIMESTAMP.getValue()).build());
                return;
            }
        }
    }

    /**
     * Each system definition field is added only when no mapping already reads a field of that
     * name.
     */
    private void addSystemDefinitionFieldsMappingIfNeeded(List<ColumnMapping> mappings, String systemName) {
        for (Schema.Field field : systemDefinitionFieldsProvider.apply(systemName)) {
            if (mappings.stream().noneMatch(m -> field.name().equals(m.getFieldName()))) {
                mappings.add(
                        ColumnMapping.fromField(field));
            }
        }
    }

    /**
     * Selects the group's entity ids, deduplicated, within the partition's clipped window and
     * under the partition's system.
     */
    private SelectionCriteria createSelection(List<EntityResource> resources, ResourcePartition partition) {
        return new SelectionCriteria(partition.getPartition().getSystemSpec(),
                resources.stream().map(er -> er.getEntityHistory().getEntity().getId()).collect(Collectors.toSet()),
                partition.getWindow());
    }

    @Value
    private static class ResourcePartition {
        Partition partition;
        EntitySchema entitySchema;
        TimeWindow window;

        ResourcePartition(EntityResource resource, TimeWindow window) {
            this.partition = resource.getEntityHistory().getPartition();
            this.entitySchema = resource.getEntityHistory().getEntitySchema();
            this.window = window;
        }
    }

    /**
     * The mappings to project, plus whether they come from a field-bound variable search, which
     * makes createCriteria build one criteria per mapping.
     */
    @Value
    private static class ResourceProjection {
        List<ColumnMapping> mappings;
        boolean isSingleFieldBoundVariableSearch;
    }
}
