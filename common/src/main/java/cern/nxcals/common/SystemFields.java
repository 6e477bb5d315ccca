package cern.nxcals.common;

import java.util.Arrays;

/**
 * Names of the fields that carry platform information rather than data: the entity and partition ids
 * a record may carry when it is published, and the columns that extraction adds to its results.
 */
public enum SystemFields {
    NXC_ENTITY_ID("nxc_entity_id"),
    NXC_PARTITION_ID("nxc_partition_id"),
    NXC_EXTR_ENTITY_ID("nxc_extr_entity_id"),
    NXC_EXTR_TIMESTAMP("nxc_extr_timestamp"),
    NXC_EXTR_VALUE("nxc_extr_value"),
    NXC_EXTR_VARIABLE_FIELD_NAME("nxc_extr_variable_field_name"),
    NXC_EXTR_VARIABLE_NAME("nxc_extr_variable_name");

    private final String value;

    SystemFields(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * True for the name of any of these fields and of any field that {@link Schemas} adds to stored records.
     */
    public static boolean isSystemField(String fieldName) {
        return Arrays.stream(values()).anyMatch(field -> field.value.equals(fieldName))
                || Arrays.stream(Schemas.values()).anyMatch(field -> field.getFieldName().equals(fieldName));
    }
}
