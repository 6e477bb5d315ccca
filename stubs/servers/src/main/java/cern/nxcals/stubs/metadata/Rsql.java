/* Stand-in for the metadata service's query evaluation: RSQL conditions over the JSON of stored objects. */
package cern.nxcals.stubs.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.RSQLParserException;
import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.ComparisonOperator;
import cz.jirutka.rsql.parser.ast.LogicalNode;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.RSQLOperators;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Parses an RSQL condition and tests it on an object's JSON tree. A selector is a dotted path into the tree (a
 * first name that the object lacks is a bad request); arrays on the way are searched element by element, and a
 * comparison holds when any value found satisfies it. A value compares as a number, a boolean or a JSON object
 * when both sides read as one, else as text.
 */
public final class Rsql {
    private static final Set<ComparisonOperator> OPERATORS = new HashSet<>(RSQLOperators.defaultOperators());
    private static final ComparisonOperator EXISTS = new ComparisonOperator("=ex=");
    private static final ComparisonOperator EQUAL_IGNORING_CASE = new ComparisonOperator("=ieq=");

    static {
        OPERATORS.add(EXISTS);
        OPERATORS.add(EQUAL_IGNORING_CASE);
    }

    private final ObjectMapper mapper;

    Rsql(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * The condition as a test; blank text matches everything. A malformed condition is a bad request.
     */
    public Predicate<JsonNode> parse(String condition) {
        if (condition == null || condition.isBlank()) {
            return node -> true;
        }
        try {
            Node root = new RSQLParser(OPERATORS).parse(condition.trim());
            return node -> test(root, node);
        } catch (RSQLParserException e) {
            throw ApiException.badRequest("Cannot parse condition " + condition + ": " + e.getMessage());
        }
    }

    private boolean test(Node condition, JsonNode node) {
        if (condition instanceof LogicalNode) {
            boolean and = condition instanceof AndNode;
            for (Node child : (LogicalNode) condition) {
                if (test(child, node) != and) {
                    return !and;
                }
            }
            return and;
        }
        ComparisonNode comparison = (ComparisonNode) condition;
        List<JsonNode> values = new ArrayList<>();
        collect(node, comparison.getSelector().split("\\."), 0, values);
        return compare(comparison.getOperator(), values, comparison.getArguments());
    }

    private static void collect(JsonNode node, String[] path, int index, List<JsonNode> values) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return;
        }
        if (node.isArray()) {
            node.forEach(element -> collect(element, path, index, values));
        } else if (index == path.length) {
            values.add(node);
        } else if (index == 0 && !node.has(path[0])) {
            throw ApiException.badRequest("Unknown selector " + String.join(".", path));
        } else {
            collect(node.get(path[index]), path, index + 1, values);
        }
    }

    private boolean compare(ComparisonOperator operator, List<JsonNode> values, List<String> arguments) {
        String symbol = operator.getSymbol();
        String argument = arguments.get(0);
        switch (symbol) {
        case "==":
            return values.stream().anyMatch(value -> equal(value, argument));
        case "!=":
            return values.stream().noneMatch(value -> equal(value, argument));
        case "=ieq=":
            return values.stream().anyMatch(value -> text(value).equalsIgnoreCase(argument));
        case "=in=":
            return values.stream().anyMatch(value -> arguments.stream().anyMatch(arg -> equal(value, arg)));
        case "=out=":
            return values.stream().noneMatch(value -> arguments.stream().anyMatch(arg -> equal(value, arg)));
        case "=gt=":
            return values.stream().anyMatch(value -> order(value, argument) > 0);
        case "=ge=":
            return values.stream().anyMatch(value -> order(value, argument) >= 0);
        case "=lt=":
            return values.stream().anyMatch(value -> order(value, argument) < 0);
        case "=le=":
            return values.stream().anyMatch(value -> order(value, argument) <= 0);
        case "=ex=":
            return values.isEmpty() != Boolean.parseBoolean(argument);
        default:
            throw ApiException.badRequest("Unsupported operator " + symbol);
        }
    }

    /**
     * Equality; an object or array equals an argument of the same JSON.
     */
    private boolean equal(JsonNode value, String argument) {
        if (value.isContainerNode()) {
            try {
                return (argument.startsWith("{") || argument.startsWith("[")) && Store.sameJson(value, mapper.readTree(argument));
            } catch (IOException e) {
                throw ApiException.badRequest("Cannot read JSON argument " + argument);
            }
        }
        return order(value, argument) == 0;
    }

    /**
     * Orders a value against an argument: as numbers, as booleans or as text.
     */
    private static int order(JsonNode value, String argument) {
        if (value.isNumber()) {
            try {
                return value.decimalValue().compareTo(new BigDecimal(argument));
            } catch (NumberFormatException e) {
                return value.asText().compareTo(argument);
            }
        }
        if (value.isBoolean()) {
            return Boolean.compare(value.asBoolean(), Boolean.parseBoolean(argument));
        }
        return value.asText().compareTo(argument);
    }

    private static String text(JsonNode value) {
        return value.isValueNode() ? value.asText() : value.toString();
    }
}
