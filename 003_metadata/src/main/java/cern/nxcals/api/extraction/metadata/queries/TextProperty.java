package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;
import com.github.rutledgepaulv.qbuilders.delegates.virtual.ListablePropertyDelegate;
import com.github.rutledgepaulv.qbuilders.operators.ComparisonOperator;
import com.github.rutledgepaulv.qbuilders.structures.FieldPath;

import java.util.Collections;

/**
 * A text property: eq, ne, in, nin, exists, a regular expression pattern (=re=) and the
 * case-insensitive comparison caseInsensitive().
 */
public class TextProperty<T extends QBuilder<T>> extends ListablePropertyDelegate<T, String> {

    public TextProperty(FieldPath field, T canonical) {
        super(field, canonical);
    }

    public CaseInsensitiveTextProperty<T> caseInsensitive() {
        return new CaseInsensitiveTextProperty<>(getField(), self());
    }

    /**
     * Matches values that the Java regular expression matches as a whole.
     */
    public Condition<T> pattern(String regex) {
        return condition(getField(), ComparisonOperator.RE, Collections.singletonList(regex));
    }
}
