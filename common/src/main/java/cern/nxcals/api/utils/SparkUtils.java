/*
 * Builds a SparkConf from the bound Spark settings, then gets a session for it and lets modifiers
 * adjust that session.
 */
package cern.nxcals.api.utils;

import cern.nxcals.api.config.SparkProperties;
import cern.nxcals.common.config.SparkSessionModifier;

import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.sql.SparkSession;

/**
 * Creates the Spark configuration and session from the Spark settings.
 */
public final class SparkUtils {
    private SparkUtils() {
    }

    public static SparkConf createSparkConf(SparkProperties properties) {
        SparkConf conf = new SparkConf();
        // A null app name or master leaves the value SparkConf already has.
        if (properties.getAppName() != null) {
            conf.setAppName(properties.getAppName());
        }
        if (properties.getMasterType() != null) {
            conf.setMaster(properties.getMasterType());
        }
        // Applied after the app name and master, so spark.app.name or spark.master keys in the map
        // win over them.
        properties.getProperties().forEach(conf::set);
        return conf;
    }

    public static SparkSession createSparkSession(SparkConf conf) {
        // getOrCreate hands back an already active session if there is one, instead of building a
        // new one.
        return SparkSession.builder().config(conf).getOrCreate();
    }

    public static void modifySparkSession(SparkSession session, List<SparkSessionModifier> modifiers) {
        // Modifiers run in list order on the same session.
        modifiers.forEach(modifier -> modifier.modify(session));
    }
}
