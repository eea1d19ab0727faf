/*
 * Species classifier offered as a plugin extension. init() reads kknn.properties,
 * classifier.properties, the feature statistics and the learnbase from the static model path.
 * classify() passes a call's feature map to the weighted nearest-neighbour engine and turns the
 * highest-ranked species into responses. init must run once, after modelPath is set and before any
 * classify call, because classify uses the processor and engine that init creates. Configuration
 * problems surface as RuntimeException from init, including number parse errors, which the
 * IOException handler does not catch.
 */
package ch.melvaria.batscope4.plugins.classifier.kknn.classifiers;

import ch.melvaria.batscope4.plugins.classifier.kknn.KKNNClassifierPlugin;
import ch.wsl.batscope4.api.classify.Classifier;
import ch.wsl.batscope4.api.classify.ClassifierResponse;
import ch.wsl.batscope4.api.util.PlatformUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sound.sampled.AudioInputStream;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Simple KKNN species Classifier. Requires the following files to be in the model path:
 * kknn.properties
 * classifier.properties
 * features_meanstd.csv
 * the learnbase named by the 'model' property
 */
@Extension
public class KKNNClassifier implements Classifier {

    private static final Logger logger = LoggerFactory.getLogger(KKNNClassifier.class);

    // The plugins model path
    public static Path modelPath;

    // Class members
    private LearnbaseProcessor lbp;
    private KKNNEngine kknn;
    /**
     * Both values come from required properties. The engine returns no votes when the learnbase
     * has fewer than k entries. For the kernel, the engine picks the exponential kernel if the
     * text contains "exp", the gaussian one if it contains "gau", and inverse distance otherwise.
     */
    private int k = 0;
    private String kernel = "";

    // user-parameter
    private String kknnModel = "";
    /**
     * Caps how many ranked species classify returns; the optional 'votes' property overrides it. A
     * value of 0 or below still yields one response, because the cap is checked only after the
     * first add.
     */
    private int maxClassificationVotes = 3;
    /**
     * Sigma of the exponential kernel; the engine receives it once when init constructs it.
     */
    private double expSigma = 1.0;
    private String verbose = "";

    // input-file-names
    private static final String classifierProp_FILE = "classifier.properties";
    private static final String features_meanstd_FILE = "features_meanstd.csv";
    private static final String kknnProp_FILE = "kknn.properties";

    // parameter names in properties-files
    private static final String kknnModel_PARAM = "model";
    private static final String kknnNormalize_PARAM = "normalize";
    private static final String k_PARAM = "k";
    private static final String kernel_PARAM = "kernel";
    private static final String maxVotes_PARAM = "votes";
    private static final String expSigma_PARAM = "expsigma";

    /**
     * Order matters here: the normalize flag is set before the learnbase is read, so rows are
     * normalised while loading. The feature statistics are loaded before the learnbase because
     * loadLearnbase returns false without them and uses them to choose and place columns.
     */
    public void init () {
        // verbose switch from the generic properties
        String value = PlatformUtils.getGenericProperty(PlatformUtils.GenericProperties.Verbose);
        if (value != null)
            verbose = value.toLowerCase();

        lbp = new LearnbaseProcessor(verbose);

        // read the kknn-properties
        try (FileInputStream fin = new FileInputStream(modelPath.resolve(kknnProp_FILE).toFile())) {
            Properties props = new Properties();
            props.load(fin);

            if (requiredProperty(props, kknnModel_PARAM, kknnProp_FILE)) {
                kknnModel = props.getProperty(kknnModel_PARAM);
            }

            if (requiredProperty(props, k_PARAM, kknnProp_FILE)) {
                // A non-integer value throws NumberFormatException, which escapes init as is.
                k = Integer.parseInt(props.getProperty(k_PARAM));
            }

            if (requiredProperty(props, kernel_PARAM, kknnProp_FILE)) {
                kernel = props.getProperty(kernel_PARAM).toLowerCase();
            }

            if (props.containsKey(expSigma_PARAM)) {
                expSigma = Double.parseDouble(props.getProperty(expSigma_PARAM));
            }

            if (props.containsKey(maxVotes_PARAM)) {
                maxClassificationVotes = Integer.parseInt(props.getProperty(maxVotes_PARAM));
            }

            if (props.containsKey(kknnNormalize_PARAM)) {
                lbp.normalizeLearnbase = Boolean.parseBoolean(props.getProperty(kknnNormalize_PARAM));
            }
        } catch (IOException ex) {
            throw new RuntimeException("Could not read properties from '" + kknnProp_FILE + "' file", ex);
        }

        // read classifier.properties
        lbp.loadGeneric(modelPath.resolve(classifierProp_FILE));

        // read feature-statistics
        if (!lbp.learnbase.loadFeatureStat(modelPath.resolve(features_meanstd_FILE)))
            throw new RuntimeException("Could not read feature-statistics '" + features_meanstd_FILE + "'");

        // load the model/learnbase
        if (!lbp.loadLearnbase(modelPath.resolve(kknnModel)))
            throw new RuntimeException("Could not read learnbase '" + kknnModel + "'");

        // Built last, so a failure in any earlier step leaves kknn null and classify unusable.
        kknn = new KKNNEngine(expSigma, verbose);
    }

    /**
     * Never returns false: a missing key throws, so callers' if-blocks always run when it returns.
     */
    private boolean requiredProperty (Properties Props, String PropName, String PropFile)
    {
        if (!Props.containsKey(PropName))
            throw new RuntimeException("required property '" + PropName +  "' not found in " + PropFile);

        return true;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public final List<ClassifierResponse> classify (Map<String, Double> CallFeatures, AudioInputStream CallAudioInputStream)
            throws RuntimeException {

        List<ClassifierResponse> response = new ArrayList<>();

        // Only the count is compared, not the names. A map with enough entries but other keys
        // passes, and normalize leaves each missing feature at 0.
        if (CallFeatures.size() < lbp.learnbase.features()) {
            logger.warn("{}-classifier: missing features! {} in call found,but {} are required.",
                    getClassifierShortName(), CallFeatures.size(), lbp.learnbase.features());
            return response;
        }

        // The engine returns species ordered by descending summed weight, so the loop below keeps
        // the strongest first. Example: with a cap of 3 and species weighted 0.6, 0.3, 0.1 and
        // 0.0, the last one is dropped.
        Map<String, Double> results = kknn.classify(lbp, CallFeatures, k, kernel);

        // just map to Classifier response
        int iVote = 1;
        for (Map.Entry<String, Double> single : results.entrySet()) {
            // Every response carries the same response name, read from classifier.properties.
            response.add(new ClassifierResponse(single.getKey(), lbp.modelResponse, single.getValue()));
            ++iVote;
            if (iVote > maxClassificationVotes)
                break;
        }

        return response;
    }

    public String getClassifierName() {
        return "Weighted k-Nearest Neighbors";
    }

    public String getClassifierShortName() {
        return "KKNN";
    }

    /** Return the short name of classifier.
    */
    public final String getName() {
        return "native Classifier";
    }

    /** Name of the Model-File without path.
     */
    public final String getModelName() {return kknnModel;}

    /**
     * Reports only k and kernel, as a read-only map.
     */
    @Override
    public Map<String, String> getParameters() {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put(k_PARAM, Integer.toString(k));
        paramMap.put(kernel_PARAM, kernel);
        return Collections.unmodifiableMap(paramMap);
    }

    /**
     * Both values come from the plugin's static fields and are null until a plugin instance
     * exists.
     */
    public final String getAuthor() {
        return KKNNClassifierPlugin.getProvider();
    }

    public final String getVersion() {
        return KKNNClassifierPlugin.getVersion();
    }

}
