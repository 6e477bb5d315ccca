/*
 * Builds a case-insensitive equality condition on one field. QueryRSQLVisitor recognises the IEQ
 * operator and writes it as a single-value =ieq= comparison.
 */
package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;
import com.github.rutledgepaulv.qbuilders.delegates.virtual.PropertyDelegate;
import com.github.rutledgepaulv.qbuilders.structures.FieldPath;

import java.util.Collections;

/**
 * Text comparison that ignores case, sent as the =ieq= operator.
 */
public class CaseInsensitiveTextProperty<T extends QBuilder<T>> extends PropertyDelegate<T> {

    public CaseInsensitiveTextProperty(FieldPath field, T canonical) {
        super(field, canonical);
    }

    public Condition<T> eq(String value) {
        // Only one value is allowed; it is wrapped in a singleton list because the condition API
        // takes a list of values.
        return condition(getField(), QueryRSQLVisitor.IEQ, Collections.singletonList(value));
    }
}
