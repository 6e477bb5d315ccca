/*
 * Checks the deadband filter on variable data built by one helper: each case gives the deadband
 * type, the value and time deadbands, and values as offsets in seconds from a fixed last logged
 * stamp, then compares the values kept, in order.
 */
package cern.nxcals.ds.importer.producer.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import cern.nxcals.ds.importer.common.model.DeadbandType;
import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.model.VariableValue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class VariableDataFilterTest {
    private static final Instant LAST_LOGGED = Instant.parse("2024-01-01T10:00:00Z");

    private final VariableDataFilter filter = new VariableDataFilter();

    @Test
    void absoluteDeadbandKeepsValuesAtLeastTheDeadbandAwayAndSkipsNullAndOlderValues() {
        // From last logged 10 with deadband 1: 20.0 predates the last logged stamp, 10.5 moves
        // 0.5, null is skipped, 11.0 moves 1 and is kept, then 10.2 moves 0.8 and 9.5 moves 1.5
        // from 11.0, so each step is measured from the last kept value.
        VariableData data = data(DeadbandType.ABS, 1f, 0, -1, 20.0, 1, 10.5, 2, null, 3, 11.0, 4, 10.2, 5, 9.5);

        assertEquals(List.of(11.0, 9.5), values(filter.filter(data)));
    }

    @Test
    void relativeDeadbandKeepsValuesThatChangeByMoreThanTheFractionOfTheLastLogged() {
        // From 100 with fraction 0.1: 105 moves 5%, 111 moves 11% and is kept, then 100 moves
        // 11/111 (under 10%) and 99 moves 12/111 (about 10.8%).
        VariableData data = data(DeadbandType.REL, 0.1f, 0, 1, 105.0, 2, 111.0, 3, 100.0, 4, 99.0);

        assertEquals(List.of(111.0, 99.0), values(filter.filter(data)));
    }

    @Test
    void timeDeadbandKeepsChangedValuesOnlyAfterItsSecondsAndNoDeadbandKeepsAll() {
        // Only 61 s and 122 s are kept: 30 s is within 60 s of the last logged stamp and 90 s
        // within 60 s of the value kept at 61 s.
        VariableData data = data(DeadbandType.ABS, 0f, 60, 30, 1.0, 61, 2.0, 90, 3.0, 122, 4.0);

        assertEquals(List.of(2.0, 4.0), values(filter.filter(data)));

        data.setDeadbandType(null);
        // With no deadband type the very same object comes back, not a copy.
        assertSame(data, filter.filter(data));
    }

    /**
     * Values given as pairs of seconds after the last logged stamp and value; the last logged value is
     * 10 for ABS and 100 for REL.
     */
    private static VariableData data(DeadbandType type, float valueDeadband, long timeDeadband, Object... pairs) {
        List<VariableValue> values = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            values.add(new VariableValue(pairs[i + 1], LAST_LOGGED.plusSeconds(((Integer) pairs[i]).longValue())));
        }
        return VariableData.builder().variableId(1).name("V").group("DI_01").status(VariableStatus.NEW)
                .values(values).deadbandType(type).valueDeadband(valueDeadband).timeDeadband(timeDeadband)
                .lastLoggedStamp(LAST_LOGGED).lastLoggedValue(type == DeadbandType.REL ? 100.0 : 10.0).build();
    }

    private static List<Object> values(VariableData data) {
        return data.getValues().stream().map(VariableValue::getValue).collect(Collectors.toList());
    }
}
