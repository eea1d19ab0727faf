/*
 * Container for the model data: the ordered feature statistics (name, mean, std) read from a CSV,
 * and the training entries, each with a species label and a feature vector sized to that list. The
 * statistics list defines the index of every feature in every vector, so it must be loaded before
 * entries are created.
 */
package ch.melvaria.batscope4.plugins.classifier.kknn.classifiers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class LearnbaseType {

    public class Feature { // learnbase-type
        public final String name;
        public final double mean;
        public final double std;
        public Feature (String name, double mean, double std) {
            this.name = name;
            this.mean = mean;
            this.std = std;
        }
    }
    /**
     * The features array is fixed in size at creation, so entries made before more statistics are
     * added keep the shorter length.
     */
    public class LBEntry {
        public String species;
        public String fingerprint;
        public String sequence;
        public double[] features;
        public LBEntry(int Elements) {
            this.features = new double[Elements];
            this.species = "";
            this.fingerprint = "";
        }
    }

    public List<LBEntry> data;
    public List<LearnbaseType.Feature> featureStats = new ArrayList<LearnbaseType.Feature>();
    private int speciesEntries;

    // Class members
    public LearnbaseType () {
        data = new ArrayList<LearnbaseType.LBEntry>();
    }

    public int entries () { return data.size(); }
    public int features() {return featureStats.size();}

    public LBEntry createEntry () {
        // array the same size as the featureStat
        return new LBEntry(featureStats.size());
    }

    /**
     * Compares names by reference, not content, so a Feature is found only if its name is the same
     * String object as a listed one; callers pass features taken from this list. Returns -1 when
     * nothing matches.
     */
    public int getFeatureIndex (Feature Request)
    {
        int index = 0;
        for (LearnbaseType.Feature feature: featureStats) {
            if (feature.name == Request.name) {
                return index;
            }
            else
                ++index;
        }
        return  -1;
    }

    // remove quotes
    private final String removeQuotes(String Name)
    {
        return Name.replaceAll("\"", "").trim();
    }

    /**
     * The header is skipped; each row must give name, mean and std, or parsing throws. Rows are
     * appended, so a second call adds duplicates, and the result is true whenever any statistic is
     * held.
     */
    public boolean loadFeatureStat (Path FeatureStatFile) {
        // read the feature statistics from csv
        try (BufferedReader csv = new BufferedReader(new FileReader(FeatureStatFile.toFile()))) {
            String row;

            // read header
            row = csv.readLine();

            // Reading data
            while ((row = csv.readLine()) != null) {
                String[] tokens = row.split(",");
                featureStats.add(new Feature(removeQuotes(tokens[0]), Double.parseDouble(tokens[1]), Double.parseDouble(tokens[2])));
            }

        } catch (IOException ex) {
            throw new RuntimeException("Could not read feature-statistics file '" + FeatureStatFile + "'", ex);
        }

        // something loaded?
        return featureStats.size() > 0;
    }

}
