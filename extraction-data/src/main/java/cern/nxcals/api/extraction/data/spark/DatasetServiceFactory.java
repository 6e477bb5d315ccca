package cern.nxcals.api.extraction.data.spark;

import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.extraction.metadata.SystemSpecService;
import cern.nxcals.api.extraction.metadata.ServiceClientFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import lombok.NonNull;

import org.apache.avro.Schema;
import org.apache.spark.sql.SparkSession;

/**
 * Builds the dataset service of a session: reads from HDFS and HBase, and takes the time and system
 * definition fields from the system's key definitions.
 */
public final class DatasetServiceFactory {

    public static DatasetService createDataAccessService(@NonNull SparkSession session) {
        SystemSpecService systemService = ServiceClientFactory.createSystemSpecService();
        Map<String, SystemSpec> systems = new ConcurrentHashMap<>();
        Function<String, SystemSpec> system = name -> systems.computeIfAbsent(name, n -> systemService.findByName(n)
                .orElseThrow(() -> new IllegalArgumentException("No system named " + n)));
        return new DatasetServiceImpl(new HBaseDatasetCreator(session), new HdfsDatasetCreator(session),
                new EmptyDatasetCreator(session), name -> timeField(system.apply(name)),
                name -> definitionFields(system.apply(name)), VariableNameFinalizer.INSTANCE);
    }

    /**
     * The field that stamps a record: the first of the system's time key definitions.
     */
    static Schema.Field timeField(SystemSpec system) {
        return fields(system.getTimeKeyDefinitions()).get(0);
    }

    /**
     * The fields that define an entity and its partition in the system.
     */
    static List<Schema.Field> definitionFields(SystemSpec system) {
        List<Schema.Field> fields = new ArrayList<>(fields(system.getEntityKeyDefinitions()));
        fields.addAll(fields(system.getPartitionKeyDefinitions()));
        return fields;
    }

    private static List<Schema.Field> fields(String recordSchema) {
        return new Schema.Parser().parse(recordSchema).getFields();
    }

    private DatasetServiceFactory() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
