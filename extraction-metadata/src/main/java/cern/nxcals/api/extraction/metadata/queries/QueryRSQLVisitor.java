package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;
import com.github.rutledgepaulv.qbuilders.nodes.ComparisonNode;
import com.github.rutledgepaulv.qbuilders.operators.ComparisonOperator;
import com.github.rutledgepaulv.qbuilders.visitors.RSQLVisitor;

/**
 * Turns a condition into the RSQL text the findAll clients send. Every value is double-quoted
 * (backslash and double quote escaped with a backslash), and the case-insensitive equality is
 * written as =ieq=.
 */
public class QueryRSQLVisitor extends RSQLVisitor {
    static final ComparisonOperator IEQ = new ComparisonOperator("=ieq=");

    public QueryRSQLVisitor() {
        super(value -> '"' + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + '"');
    }

    public static <T extends QBuilder<T>> String toRSQL(Condition<T> condition) {
        return condition.query(new QueryRSQLVisitor());
    }

    @Override
    protected String visit(ComparisonNode node) {
        if (IEQ.equals(node.getOperator())) {
            return single(node, "=ieq=");
        }
        return super.visit(node);
    }
}
