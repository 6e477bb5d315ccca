/*
 * Tests the query builders end to end against a metadata server started in-process and a local
 * Spark session, both storing under one temporary folder. Each test first registers entities and
 * writes rows through record, which puts a row in an HDFS folder or, at the RECENT time, in the
 * folder behind the HBase table. It then builds a variable or entity query and checks the rows,
 * the columns or the exception thrown. Entities, variables and files persist between tests, so
 * each test uses its own device names. One further test checks the row-to-record converter.
 */
package cern.nxcals.api.extraction.data.builders;

import cern.nxcals.api.converters.SparkRowToImmutableDataConverter;
import cern.nxcals.api.domain.KeyValues;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.domain.VariableConfig;
import cern.nxcals.api.extraction.data.ExtractionUtils;
import cern.nxcals.api.extraction.data.exceptions.IncompatibleSchemaPromotionException;
import cern.nxcals.api.extraction.metadata.InternalServiceClientFactory;
import cern.nxcals.api.extraction.metadata.ServiceClientFactory;
import cern.nxcals.common.domain.EntityResource;
import cern.nxcals.common.domain.QueryDataCriteria;
import cern.nxcals.stubs.Servers;

import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.avro.Schema;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static cern.nxcals.common.SystemFields.NXC_EXTR_ENTITY_ID;
import static cern.nxcals.common.SystemFields.NXC_EXTR_TIMESTAMP;
import static cern.nxcals.common.SystemFields.NXC_EXTR_VALUE;
import static cern.nxcals.common.SystemFields.NXC_EXTR_VARIABLE_NAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataQueryTest {
    /**
     * OLD rows land in the HDFS part. RECENT, one hour back, is the one time that record writes
     * into the HBase table's folder.
     */
    private static final Instant OLD = Instant.now().minus(10, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
    private static final Instant RECENT = Instant.now().minus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
    /**
     * The field is static, so JUnit makes one folder for the whole class and removes it after all
     * tests.
     */
    @TempDir
    static Path dataDir;
    private static SparkSession session;
    private static SystemSpec system;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("metadata.data.dir", dataDir.toString());
        Servers.start("metadata");
        // One local core and one shuffle partition keep the small queries light. The HBase root
        // dir points into the temp folder, which record uses to place recent rows as the table's
        // files.
        session = SparkSession.builder().master("local[1]").config("spark.ui.enabled", "false")
                .config("spark.sql.shuffle.partitions", "1")
                .config("spark.hadoop.hbase.rootdir", dataDir.resolve("hbase").toUri().toString()).getOrCreate();
        // Every test works in the CERN system, and orElseThrow fails the setup if the server does
        // not know it.
        system = ServiceClientFactory.createSystemSpecService().findByName("CERN").orElseThrow();
    }

    @AfterAll
    static void stop() {
        session.stop();
    }

    @Test
    void variableQueryInHdfsGivesBothVariablesWithTimeAndEntity() {
        // The two entities have different schemas, each with its own value field, and stamps one
        // second apart.
        long a = record("A", schema("current", "double"), OLD, 1.5);
        long b = record("B", schema("voltage", "double"), OLD.plusSeconds(1), 2.5);
        variable("VA", a, "current");
        variable("VB", b, "voltage");
        // Ordering by variable name puts VA first, so the row positions checked below are fixed.
        List<Row> rows = DataQuery.builder(session).byVariables().system("CERN").timeWindow(OLD, OLD.plusSeconds(5))
                .variable("VA").variable("VB").build().orderBy(NXC_EXTR_VARIABLE_NAME.getValue()).collectAsList();
        assertEquals(2, rows.size());
        // Each row carries the variable name, the variable's field value under the common value
        // column, the entity id and the stamp in nanoseconds.
        assertEquals(List.of("VA", 1.5, a, nanos(OLD)), values(rows.get(0)));
        assertEquals(List.of("VB", 2.5, b, nanos(OLD.plusSeconds(1))), values(rows.get(1)));
    }

    @Test
    void entityQueryJoinsAliasedFieldsOfTwoSchemas() {
        // Device C is recorded under two schemas: field a exists only in the first record and b
        // only in the second, ten seconds later.
        record("C", schema("a", "double"), OLD, 1.0);
        record("C", schema("b", "double"), OLD.plusSeconds(10), 2.0);
        // The alias x gathers a and b into one column, so each row's x holds whichever of the two
        // its schema has.
        Dataset<Row> data = DataQuery.builder(session).byEntities().system("CERN").timeWindow(OLD, OLD.plusSeconds(20))
                .fieldAliases(Map.of("x", List.of("a", "b"))).keyValues(Map.of("device", "C")).build();
        assertEquals(List.of(1.0, 2.0), data.orderBy("timestamp").select("x").as(Encoders.DOUBLE()).collectAsList());
    }

    @Test
    void windowReachingIntoRecentPartReadsHBaseToo() {
        // Device H gets an old row in its HDFS folder and a recent one in the HBase table's
        // folder.
        record("H", schema("v", "double"), OLD, 1.0);
        record("H", schema("v", "double"), RECENT, 2.0);
        // A window reaching now covers both parts, so both rows must come back, the old one from
        // HDFS and the recent one from HBase.
        Dataset<Row> data = DataQuery.builder(session).byEntities().system("CERN").timeWindow(OLD, Instant.now())
                .keyValues(Map.of("device", "H")).build();
        assertEquals(List.of(1.0, 2.0), data.orderBy("timestamp").select("v").as(Encoders.DOUBLE()).collectAsList());
    }

    @Test
    void queryFindingNothingGivesEmptyDatasetWithCommonColumns() {
        // No variable matches, yet the empty dataset must still carry the value, entity id and
        // timestamp columns.
        Dataset<Row> data = DataQuery.builder(session).byVariables().system("CERN").timeWindow(OLD, RECENT)
                .variable("NO_SUCH_VARIABLE").build();
        assertEquals(0, data.count());
        assertTrue(List.of(data.columns()).containsAll(List.of(NXC_EXTR_VALUE.getValue(),
                NXC_EXTR_ENTITY_ID.getValue(), NXC_EXTR_TIMESTAMP.getValue())));
    }

    @Test
    void aliasOverSchemasThatCannotBePromotedFails() {
        record("D", schema("a", "double"), OLD, 1.0);
        record("D", schema("s", "string"), OLD.plusSeconds(10), "text");
        // A double field and a string field cannot be promoted to one type, so aliasing them fails
        // out of build.
        assertThrows(IncompatibleSchemaPromotionException.class, () -> DataQuery.builder(session).byEntities()
                .system("CERN").timeWindow(OLD, OLD.plusSeconds(20)).fieldAliases(Map.of("x", List.of("a", "s")))
                .keyValues(Map.of("device", "D")).build());
    }

    @Test
    void rowConvertsToRecordWithSameFields() {
        // One row covering a long, a string, an array of doubles and a nested struct.
        Row row = session.sql("select 7L as id, 'x' as name, array(1.0D, 2.0D) as values, named_struct('n', 3) as nested")
                .first();
        // The expected text shows the type each Spark value maps to, for example a long as INT64
        // and an array of doubles as DOUBLE_ARRAY.
        assertEquals("{id(INT64)=7, name(STRING)=x, values(DOUBLE_ARRAY)=[1.0, 2.0], nested(DATA)={n(INT32)=3}}",
                SparkRowToImmutableDataConverter.convert(row).toString());
    }

    /**
     * Registers the entity's record schema at the time, as publishing would, and writes one row where its
     * resource points: the HBase table's folder for recent data, else the HDFS folder.
     */
    private static long record(String device, String schema, Instant time, Object value) {
        // Finding or creating the entity registers the schema at the record time. The partition
        // key values are class_name K for every device.
        long entityId = InternalServiceClientFactory.createEntityService().findOrCreateEntityFor(system.getId(),
                new KeyValues(Map.of("device", device)), new KeyValues(Map.of("class_name", "K")), schema,
                nanos(time)).getId();
        // A window of a single instant picks the resource that holds data at that time.
        EntityResource.Resource resource = InternalServiceClientFactory.createEntityResourceService()
                .findBy(QueryDataCriteria.builder().systemName("CERN").timeWindow(TimeWindow.between(time, time))
                        .entity(Map.of("device", device)).build()).iterator().next().getResource();
        // Only the exact RECENT instant goes to hbase/data/namespace/table under the configured
        // root. Any other time goes to the resource's first HDFS path.
        String folder = time.equals(RECENT) ? dataDir.resolve("hbase/data").resolve(resource.getHbaseNamespace())
                .resolve(resource.getHbaseTableNames().iterator().next()).toString() :
                resource.getHdfsPaths().iterator().next().toString();
        // The Spark row type comes from the same Avro schema, so the five values below must follow
        // its field order: entity id, device, class name, timestamp, value.
        StructType type = (StructType) ExtractionUtils.getDataTypeFor(new Schema.Parser().parse(schema));
        // Append mode lets several records of one entity share a folder.
        session.createDataFrame(List.of(RowFactory.create(entityId, device, "K", nanos(time), value)), type).write()
                .mode("append").parquet(folder);
        return entityId;
    }

    private static String schema(String field, String type) {
        // Builds a schema with four fixed fields and one nullable value field. For example,
        // schema("v", "double") makes v a union of null and double.
        return "{\"type\":\"record\",\"name\":\"r\",\"fields\":[{\"name\":\"nxcals_entity_id\",\"type\":\"long\"},"
                + "{\"name\":\"device\",\"type\":\"string\"},{\"name\":\"class_name\",\"type\":\"string\"},"
                + "{\"name\":\"timestamp\",\"type\":\"long\"},{\"name\":\"" + field + "\",\"type\":[\"null\",\""
                + type + "\"]}]}";
    }

    private static void variable(String name, long entityId, String field) {
        // A single config binds the variable to that entity and field, so the variable's values
        // come from that field.
        ServiceClientFactory.createVariableService().create(Variable.builder().variableName(name).systemSpec(system)
                .configs(new TreeSet<>(List.of(VariableConfig.builder().entityId(entityId).fieldName(field).build())))
                .build());
    }

    private static List<Object> values(Row row) {
        return List.of(row.getAs(NXC_EXTR_VARIABLE_NAME.getValue()), row.getAs(NXC_EXTR_VALUE.getValue()),
                row.getAs(NXC_EXTR_ENTITY_ID.getValue()), row.getAs(NXC_EXTR_TIMESTAMP.getValue()));
    }

    private static long nanos(Instant time) {
        // Stamps are nanoseconds since the epoch, the unit EntityProvider reads back when it
        // checks its cache.
        return ChronoUnit.NANOS.between(Instant.EPOCH, time);
    }
}
