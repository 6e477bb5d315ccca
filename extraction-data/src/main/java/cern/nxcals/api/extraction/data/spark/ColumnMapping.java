package cern.nxcals.api.extraction.data.spark;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

import org.apache.avro.Schema;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.types.DataType;

import static cern.nxcals.api.extraction.data.ExtractionUtils.desanitizeIfNeeded;
import static cern.nxcals.api.extraction.data.ExtractionUtils.getDataTypeFor;
import static org.apache.commons.lang.StringUtils.defaultIfEmpty;
import static org.apache.spark.sql.types.DataTypes.NullType;

/**
 * Equality uses only fieldName and alias, so mappings differing only in type or schema are equal.
 */
@Value
@EqualsAndHashCode(exclude = { "dataType", "fieldSchema" })
@Builder(builderClassName = "Builder", toBuilder = true)
public class ColumnMapping {
    private String fieldName;
    @NonNull
    private DataType dataType;
    @NonNull
    private Schema fieldSchema;
    @NonNull
    private String alias;

    public String getQualifiedName() {
        // The alias is held sanitized and is desanitized for the output column name.
        return desanitizeIfNeeded(alias);
    }

    /**
     * Field name can be null (when dataType is null-type and there are no dynamic columns) - this is for simplicity of
     * building the column expression.
     *
     * @return Column match contained in this instance
     */
    Column toColumn() {
        // A null or empty fieldName becomes the column name "null".
        Column column = new Column(defaultIfEmpty(fieldName, "null"));
        // NullType columns are left uncast.
        if (!NullType.equals(dataType)) {
            column = column.cast(dataType);
        }
        return column.alias(getQualifiedName());
    }

    public static ColumnMapping fromField(Schema.Field field) {
        // Alias is left unset here; build() fills it with the field name.
        return builder().fieldName(field.name()).fieldSchema(field.schema()).dataType(getDataTypeFor(field.schema()))
                .build();
    }

    public static class Builder {
        // the alias falls back to the field name when not given
        public ColumnMapping build() {
            // If fieldName is also null, alias stays null and the constructor's @NonNull check
            // throws. dataType and fieldSchema are also required.
            if (alias == null) {
                alias = fieldName;
            }
            return new ColumnMapping(fieldName, dataType, fieldSchema, alias);
        }
    }
}
