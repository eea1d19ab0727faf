/*
 * Holds the model state for the nearest-neighbour engine: the response name, a LearnbaseType with
 * feature statistics and training rows, and flags deciding whether rows and incoming samples get
 * z-score normalisation. The statistics list fixes the vector layout: loadLearnbase and normalize
 * both put each value at that feature's position in the list, so training and sample vectors line
 * up index by index. loadLearnbase therefore needs the statistics loaded first. Read errors become
 * RuntimeException, while missing columns return false.
 */
package ch.melvaria.batscope4.plugins.classifier.kknn.classifiers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LearnbaseProcessor {

    private static final Logger logger = LoggerFactory.getLogger(LearnbaseProcessor.class);

    private static final String modelFeatures_PARAM = "features";
    private static final String modelResponse_PARAM = "response";

    // Class members
    public String modelName;
    public String modelResponse; //<< name of response, we just don't care what it is...
    public String verbose;
    /**
     * Defaults to false; normalizeSample defaults to true. Samples and rows are compared on the
     * same scale only when both flags agree.
     */
    public boolean normalizeLearnbase; // normalize the learnbase
    public boolean normalizeSample;

    /**
     * Filled by loadFeatureImportance as name to value.
     */
    public Map<String, Double> featureImportance;
    public LearnbaseType learnbase;

    // constructor
    public LearnbaseProcessor(String Verbose)
    {
        modelName = "";
        modelResponse = "";
        verbose = Verbose;
        normalizeLearnbase = false;
        normalizeSample = true;
        featureImportance = new HashMap<>();
        learnbase = new LearnbaseType();
    }

    // remove quotes
    private final String removeQuotes(String Name)
    {
        // Strips every double quote, not just the outer ones, then trims; "\" fmax \"" becomes
        // "fmax".
        return Name.replaceAll("\"", "").trim();
    }


    private boolean requiredProperty(Properties Props, String PropName, Path PropFile) {
        if (!Props.containsKey(PropName))
            throw new RuntimeException("required property '" + PropName + "' not found in " + PropFile);

        return true;
    }

    /**
     * Only the 'response' key is read; a missing key or an unreadable file throws.
     */
    public void loadGeneric (Path GenericPropFile)
    {
        try (FileInputStream fin = new FileInputStream(GenericPropFile.toFile())) {
            Properties props = new Properties();
            props.load(fin);

            if (requiredProperty(props, modelResponse_PARAM, GenericPropFile)) {
                modelResponse = props.getProperty(modelResponse_PARAM);
            }

        } catch (IOException ex) {
            throw new RuntimeException("Could not read properties from '" + GenericPropFile.toString() + "' file", ex);
        }
    }

    /**
     * Builds one slot per feature statistic, in statistics order. Each feature found by name gets
     * (value - mean) / std when normalizeSample is set; e.g. value 30 with mean 20 and std 5
     * becomes 2.0. A std of 0 yields an infinite or NaN slot.
     */
    public double[] normalize (Map<String, Double> FeatureMap) {

        // initialize the sample
        double[] result = new double[learnbase.features()];
        // With no statistics loaded, an empty vector is returned.
        if (learnbase.features() == 0) return result;

        // loop through the learnbase-features
        for (LearnbaseType.Feature feature : learnbase.featureStats) {
            // The feature comes from the same list the lookup scans, so it always finds a match
            // and lbfi is never negative here.
            int lbfi = learnbase.getFeatureIndex(feature);

            if (lbfi >= 0) {
                if (FeatureMap.containsKey(feature.name)) {
                    double featureValue = FeatureMap.get(feature.name);
                    if (normalizeSample) {
                        // normalization
                        featureValue = (featureValue - feature.mean) / feature.std;
                    }
                    // add the feature-value to sample at the correct index
                    result[lbfi] = featureValue;
                }
            }
        }

        return result;
    }

    /**
     * Returns false when no statistics are loaded, when the header lacks any statistics feature,
     * or when it lacks a species column. Otherwise each row with a non-empty species and at least
     * as many cells as features becomes an entry. Entries are appended to any already held, and
     * true means the learnbase holds at least one.
     */
    public boolean loadLearnbase (Path LearnbaseName) {

        if (learnbase.features() == 0)
            return false;

        // determine number of learnbase-entries
        File learnbaseFile = LearnbaseName.toFile();
        int foundEntries = 0;
        try (Stream<String> stream = Files.lines(LearnbaseName, StandardCharsets.UTF_8))
        {
            // The line count minus the header is used only for the log; the file is then read a
            // second time.
            foundEntries = (int) stream.count() - 1;
        } catch (IOException ex) {
            throw new RuntimeException("Could not read learnbase file '" + learnbaseFile.toString() + "'", ex);
        }

        if (verbose.contains("learn")) {
            logger.info("learnbase-entries: {} model-features: {}", foundEntries, learnbase.features());
        }

        // read the learnbase from csv
        try (BufferedReader csv = new BufferedReader(new FileReader(learnbaseFile))) {

            // read header
            String header = csv.readLine();

            // Header names are lower-cased and stripped of quotes, so "\"Species\",\"Fmax\"" gives
            // species and fmax; feature names are lower-cased for matching.
            List<String> headerNames = Arrays.asList(header.toLowerCase().replace("\"","").split(","));
            for (LearnbaseType.Feature feature : learnbase.featureStats) {
                int ilb = headerNames.indexOf(feature.name.toLowerCase());
                if (ilb < 0) {
                    logger.info("learnbase does not contain feature: {}", feature.name.toLowerCase());
                    return false;
                }
            }

            // The fingerprint and sequence columns are optional; indexOf gives -1 when they are
            // absent.
            int ilbSpecies     = headerNames.indexOf("species");
            int ilbFingerprint = headerNames.indexOf("fingerprint");
            int ilbSequence    = headerNames.indexOf("sequence");

            if (ilbSpecies < 0) {
                logger.info("learnbase does not contain species-column");
                return false;
            }

            String row;
            while ((row = csv.readLine()) != null) {
                // A plain comma split with no quoting support; a row too short for the species
                // column gets an empty species and is skipped.
                String[] tokens = row.split(",");
                String species = ilbSpecies < tokens.length ? tokens[ilbSpecies] : "";

                // in case of an empty species name or a line with too few elements
                if (species.isEmpty() || tokens.length < learnbase.features()) {
                    // skip this one
                } else {
                    // The vector is sized to the feature count, so a feature whose cell is past
                    // the row's end stays 0.
                    LearnbaseType.LBEntry lbe = learnbase.createEntry();
                    List<String> currentElements = new ArrayList<>();

                    // import the selected feature-values (depending on requirements of current model
                    for (LearnbaseType.Feature feature : learnbase.featureStats) {
                        int lbfi = learnbase.getFeatureIndex(feature);
                        // The header position is looked up again for every feature of every row.
                        int ilb = headerNames.indexOf(feature.name.toLowerCase());

                        // A non-numeric cell throws NumberFormatException.
                        if ((ilb >= 0) && (lbfi >= 0) && (ilb < tokens.length)){
                            double featureValue = Double.parseDouble(tokens[ilb]);
                            // Applies the same (value - mean) / std formula as normalize, using
                            // this feature's statistics.
                            if (normalizeLearnbase) {
                                // normalization
                                featureValue = (featureValue - feature.mean) / feature.std;
                            }
                            // add the feature-value to vector
                            lbe.features[lbfi] = featureValue;
                        }
                    }

                    // add the optional columns and the species-name
                    if (ilbFingerprint >= 0 && ilbFingerprint < tokens.length)
                        lbe.fingerprint = tokens[ilbFingerprint];
                    if (ilbSequence >= 0 && ilbSequence < tokens.length)
                        lbe.sequence = tokens[ilbSequence];
                    // An entry without a sequence column keeps a null sequence, unlike
                    // fingerprint, which starts empty.
                    lbe.species = species;
                    learnbase.data.add(lbe);
                }
            }

        } catch (IOException ex) {
            throw new RuntimeException("Could not read learnbase file '" + learnbaseFile.toString() + "'", ex);
        }

        // True when the learnbase holds at least one entry, including entries from earlier calls.
        return learnbase.entries() > 0;

    }

    /**
     * The first column is the name, the second the value.
     */
    public void loadFeatureImportance (Path FeatureImportanceFile)
    {
        // read the feature importance from csv
        try (BufferedReader csv = new BufferedReader(new FileReader(FeatureImportanceFile.toFile()))) {
            String row;

            // read header
            row = csv.readLine();

            // Reading data
            while ((row = csv.readLine()) != null) {
                String[] tokens = row.split(",");
                // The header is skipped. A row with fewer than two cells throws
                // ArrayIndexOutOfBoundsException, and a repeated name keeps the last value.
                featureImportance.put(removeQuotes(tokens[0]), Double.parseDouble(tokens[1]));
            }

        } catch (IOException ex) {
            throw new RuntimeException("Could not read feature-importance file '" + FeatureImportanceFile + "'", ex);
        }

    }


}
