/*
 * Thins a variable's values by deadband. When no deadband type is set, filter returns the input
 * untouched; otherwise filterValues walks the values in order, starting from the last logged stamp
 * and value. It keeps a value only when the time deadband has elapsed and the value has also
 * changed enough. Each kept value becomes the reference for the next comparison, so whether a
 * value is kept depends on which earlier ones were kept.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.common.model.DeadbandType;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.model.VariableValue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class VariableDataFilter {

    /**
     * Returns the same instance when nothing is filtered, but a newly built one when filtering
     * applies.
     */
    public VariableData filter(VariableData variableData) {
        if (variableData.getDeadbandType() != null) {
            // actually filter values
            return filterValues(variableData);
        } else {
            // no deadband set, forward data as it is
            return variableData;
        }
    }

    /**
     * The returned copy carries the identity fields and the kept values only; the deadband
     * settings and the last logged stamp and value are not copied into it.
     */
    private VariableData filterValues(VariableData variableData) {
        Instant lastLoggedStamp = variableData.getLastLoggedStamp();
        Object lastLoggedValue = variableData.getLastLoggedValue();
        float valueDeadband = variableData.getValueDeadband();
        long timeDeadband = variableData.getTimeDeadband();

        List<VariableValue> filteredValues = new ArrayList<>();
        for (VariableValue value : variableData.getValues()) {
            Instant currentStamp = value.getStamp();
            Object currentValue = value.getValue();

            // ignore null values
            if (currentValue == null) {
                continue;
            }

            // discard values that are older than last logged values
            if (lastLoggedStamp != null && currentStamp.isBefore(lastLoggedStamp)) {
                // A value stamped exactly at the last logged stamp is not skipped here, because
                // isBefore is strict.
                continue;
            }

            // always log the first value when nothing has been logged yet
            if (lastLoggedValue == null || lastLoggedStamp == null) {
                filteredValues.add(value);
                lastLoggedStamp = currentStamp;
                lastLoggedValue = currentValue;
                continue;
            }

            // Both conditions must hold. With a 60 s time deadband and a last log at 10:00:00, a
            // changed value at 10:00:30 is dropped, and so is an unchanged one at 10:02:00.
            if (mustLogByElapsedTime(currentStamp, lastLoggedStamp, timeDeadband) &&
                    (mustLogBooleanOrString(currentValue, lastLoggedValue)
                            || mustLogNumber(variableData.getDeadbandType(), currentValue, lastLoggedValue, valueDeadband))) {
                filteredValues.add(value);
                lastLoggedStamp = currentStamp;
                lastLoggedValue = currentValue;
            }
        }

        return VariableData
                .builder()
                .variableId(variableData.getVariableId())
                .name(variableData.getName())
                .group(variableData.getGroup())
                .status(variableData.getStatus())
                .values(filteredValues)
                .locked(variableData.isLocked())
                .obsoleteSince(variableData.getObsoleteSince())
                .build();
    }

    /**
     * Only String and Boolean values count as changes here. Numbers are handled by mustLogNumber,
     * and values of any other type are never kept after the first.
     */
    private boolean mustLogBooleanOrString(Object currentValue, Object lastLoggedValue) {
        return (currentValue instanceof String || currentValue instanceof Boolean)
                && !lastLoggedValue.equals(currentValue);
    }

    private boolean mustLogNumber(DeadbandType deadbandType, Object currentValue, Object lastLoggedValue, float valueDeadband) {
        if (!(currentValue instanceof Number)) {
            return false;
        }

        double currentValueAsDouble = ((Number) currentValue).doubleValue();
        double lastLoggedValueAsDouble = ((Number) lastLoggedValue).doubleValue();

        double lowLimit = 0f;
        double highLimit = 0f;
        // Any type other than ABS takes the relative branch. ABS example: last value 10 with
        // deadband 0.5 gives limits 9.5 and 10.5.
        if (deadbandType.equals(DeadbandType.ABS)) {
            lowLimit = lastLoggedValueAsDouble - valueDeadband;
            highLimit = lastLoggedValueAsDouble + valueDeadband;
        } else {
            // Relative example: last value 200 with deadband 0.1 gives limits 180 and 220. With a
            // last value of 0 both limits are 0, so every number passes.
            lowLimit = lastLoggedValueAsDouble * (1 - valueDeadband);
            highLimit = lastLoggedValueAsDouble * (1 + valueDeadband);
            // for negative values the relative limits come out reversed
            if (lowLimit > highLimit) {
                double swap = lowLimit;
                lowLimit = highLimit;
                highLimit = swap;
            }
        }

        // Limits are inclusive: with limits 9.5 and 10.5, a value of 10.5 is kept and 10.4 is not.
        return currentValueAsDouble <= lowLimit || currentValueAsDouble >= highLimit;
    }

    private boolean mustLogByElapsedTime(Instant currentStamp, Instant lastLoggedStamp, long timeDeadband) {
        // Needs strictly more than timeDeadband seconds: from 10:00:00 with 60, a stamp of
        // 10:01:00 fails and 10:01:01 passes.
        return lastLoggedStamp.plusSeconds(timeDeadband).isBefore(currentStamp);
    }
}
