package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.common.domain.EntityResource;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;

import static cern.nxcals.api.extraction.data.ExtractionUtils.sanitizeIfNeeded;
import static cern.nxcals.common.SystemFields.NXC_EXTR_ENTITY_ID;
import static cern.nxcals.common.SystemFields.NXC_EXTR_VARIABLE_FIELD_NAME;
import static cern.nxcals.common.SystemFields.NXC_EXTR_VARIABLE_NAME;

/**
 * Ends a variable query by naming, on each row, the variable whose entity (and field) gave it; entity
 * queries are left as they are.
 */
enum VariableNameFinalizer implements BiFunction<ResourcesAndQuery, Dataset<Row>, Dataset<Row>> {
    INSTANCE;

    @Override
    public Dataset<Row> apply(ResourcesAndQuery input, Dataset<Row> dataset) {
        if (!input.isVariableSearch()) {
            return dataset;
        }
        // entity id and field name to variable name
        Map<List<Object>, String> names = input.getResources().stream()
                .filter(r -> r.getVariableName() != null && r.getVariableConfig() != null)
                .collect(Collectors.toMap(r -> Arrays.asList(r.getEntityHistory().getEntity().getId(),
                        r.getVariableConfig().getFieldName()), EntityResource::getVariableName, (a, b) -> a));
        Column name = functions.lit(null).cast(DataTypes.StringType);
        for (Map.Entry<List<Object>, String> entityFieldAndName : names.entrySet()) {
            name = functions.when(rowsOf(entityFieldAndName.getKey()), entityFieldAndName.getValue()).otherwise(name);
        }
        return dataset.withColumn(NXC_EXTR_VARIABLE_NAME.getValue(), name);
    }

    /**
     * The rows of the resource's entity and, for a variable bound to one field, of that field.
     */
    private Column rowsOf(List<Object> entityIdAndFieldName) {
        Column rows = functions.col(NXC_EXTR_ENTITY_ID.getValue()).equalTo(entityIdAndFieldName.get(0));
        String fieldName = (String) entityIdAndFieldName.get(1);
        return fieldName == null ? rows :
                rows.and(functions.col(NXC_EXTR_VARIABLE_FIELD_NAME.getValue()).equalTo(sanitizeIfNeeded(fieldName)));
    }
}
