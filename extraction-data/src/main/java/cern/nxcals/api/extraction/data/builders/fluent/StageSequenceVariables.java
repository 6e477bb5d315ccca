package cern.nxcals.api.extraction.data.builders.fluent;

/**
 * The stages of a query by variables: system, time window, aliases and variables.
 */
public final class StageSequenceVariables {
    private static final StageSequenceVariables SEQUENCE = new StageSequenceVariables();

    public static StageSequenceVariables sequence() {
        return SEQUENCE;
    }

    /**
     * Starts the stages on the data, which they fill for a variable search.
     */
    public <T> SystemStage<TimeStartStage<VariableAliasStage<T>, T>, T> apply(QueryData<T> data) {
        data.setVariableSearch(true);
        return new SystemStage<>(data, d -> new TimeStartStage<>(d, VariableAliasStage::new));
    }

    private StageSequenceVariables() {
    }
}
