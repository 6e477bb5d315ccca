package cern.nxcals.api.extraction.data.builders.fluent;

/**
 * The stages of a query by entities: system, time window, aliases and entity key values.
 */
public final class StageSequenceEntities {
    private static final StageSequenceEntities SEQUENCE = new StageSequenceEntities();

    public static StageSequenceEntities sequence() {
        return SEQUENCE;
    }

    /**
     * Starts the stages on the data, which they fill for an entity search.
     */
    public <T> SystemStage<TimeStartStage<EntityAliasStage<KeyValueStage<T>, T>, T>, T> apply(QueryData<T> data) {
        return new SystemStage<>(data,
                d -> new TimeStartStage<>(d, d2 -> new EntityAliasStage<>(d2, KeyValueStage::new)));
    }

    private StageSequenceEntities() {
    }
}
