package cern.nxcals.api.ingestion;

/**
 * What a publisher's future completes with once the data sink has taken a record.
 */
public final class Result {
    public static final Result SUCCESS = new Result();

    private Result() {
    }

    @Override
    public String toString() {
        return "Result(SUCCESS)";
    }
}
