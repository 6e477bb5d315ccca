/*
 * Spring Shell commands, shown with a "transfer> " prompt, that turn date and hour options into
 * UTC instants and pass them to the retransmission producer. One command sends every variable of
 * an RDB source minus any exclusions. The other sends a given list of variable ids and can send
 * them under another source. Each command returns only when the producer's run has finished
 * waiting for its batches.
 */
package cern.nxcals.ds.importer.retransmission.commands;

import cern.nxcals.ds.importer.retransmission.producer.IRetransmissionDataProducer;

import java.time.Instant;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jline.utils.AttributedString;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.jline.PromptProvider;
import org.springframework.shell.standard.ShellComponent;
import org.springframework.shell.standard.ShellMethod;
import org.springframework.shell.standard.ShellOption;

@ShellComponent
/**
 * Commands used to trigger new retransmissions
 */
public class RetransmissionCommands implements PromptProvider {

    @Autowired
    private IRetransmissionDataProducer producer;

    /**
     * The to date and hour default to empty, so leaving either out gives a null end instant and
     * the producer applies no upper bound. The exclusion lists default to Spring Shell's null
     * marker, so lists that are left out arrive as null and nothing is excluded.
     */
    @ShellMethod(value = "Sends to NXCALS the data for all the variables in the RDB source", key = "send-all")
    public void sendAll(@ShellOption(value = { "-s", "--source" }, help = "RDB Source where the data is stored") String source,
            @ShellOption(value = { "-f", "--from" }, help = "Format: yyyy-MM-dd") String from,
            @ShellOption(value = { "-fh", "--from-hour" }, help = "(UTC) Format: HH:mm:ss") String fromHour,
            @ShellOption(value = { "-t", "--to" }, help = "Format: yyyy-MM-dd", defaultValue = "") String to,
            @ShellOption(value = { "-th", "--to-hour" }, help = "(UTC) Format: HH:mm:ss", defaultValue = "") String toHour,
            @ShellOption(value = { "-ev", "--exclude-vars" }, help = "List of variable ids to exclude from the retransmission",
                    defaultValue = "__NULL__") List<Long> excludeVarIds,
            @ShellOption(value = { "-evn", "--exclude-var-names" }, help = "List of variable names to exclude from the retransmission",
                    defaultValue = "__NULL__") List<String> excludeVarNames) {
        producer.collectAndProcessAll(source, getInstant(from, fromHour), getInstant(to, toHour), excludeVarIds, excludeVarNames);
    }

    /**
     * An empty to-source leaves each variable's group unchanged. Otherwise every fetched
     * variable's data is sent with that source as its group.
     */
    @ShellMethod(value = "Sends to NXCALS the data for the specified variables in the RDB source", key = "send-variables")
    public void sendVariables(@ShellOption(value = { "-s", "--source" }, help = "RDB Source where the data is stored") String source,
            @ShellOption(value = { "-ts", "--to-source"}, help = "RDB Source for sending the data to NXCALS (partition)", defaultValue = "") String toSource,
            @ShellOption(value = { "-ids", "--variable-ids" }, help = "Comma separated list of variable ids to be sent") List<Long> variableIds,
            @ShellOption(value = { "-f", "--from" }, help = "Format: yyyy-MM-dd") String from,
            @ShellOption(value = { "-fh", "--from-hour" }, help = "(UTC) Format: HH:mm:ss") String fromHour,
            @ShellOption(value = { "-t", "--to" }, help = "Format: yyyy-MM-dd", defaultValue = "") String to,
            @ShellOption(value = { "-th", "--to-hour" }, help = "(UTC) Format: HH:mm:ss", defaultValue = "") String toHour) {
        producer.collectAndProcess(source, toSource, getInstant(from, fromHour), getInstant(to, toHour), variableIds);
    }

    /**
     * Joins day and hour into ISO-8601 text with a zone suffix, for example "2021-03-04" and
     * "05:06:07" pass "2021-03-04T05:06:07z" to Instant.parse. It returns null when either part is
     * null or empty, and callers use that for an open end. Malformed input makes Instant.parse
     * throw before the producer is called.
     */
    private Instant getInstant(String day, String hour) {
        Instant instant = null;
        if (!StringUtils.isEmpty(day) && !StringUtils.isEmpty(hour)) {
            instant = Instant.parse(day + "T" + hour + "z");
        }
        return instant;
    }

    @Override
    public AttributedString getPrompt() {
        return new AttributedString("transfer> ");
    }
}
