package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.delegates.virtual.ListablePropertyDelegate;
import com.github.rutledgepaulv.qbuilders.structures.FieldPath;

/**
 * A text property: eq, ne, in, nin, exists and the case-insensitive comparison caseInsensitive().
 */
public class TextProperty<T extends QBuilder<T>> extends ListablePropertyDelegate<T, String> {

    public TextProperty(FieldPath field, T canonical) {
        super(field, canonical);
    }

    public CaseInsensitiveTextProperty<T> caseInsensitive() {
        return new CaseInsensitiveTextProperty<>(getField(), self());
    }
}
