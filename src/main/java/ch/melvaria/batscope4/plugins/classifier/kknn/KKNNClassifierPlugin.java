/*
 * Plugin entry point that copies the plugin descriptor's provider, version and description into
 * static fields when an instance is constructed. On start it hands its model path to the
 * classifier through the classifier's static modelPath field. Because the fields are static, the
 * static getters return null until a plugin has been constructed, and each later construction
 * overwrites them.
 */
package ch.melvaria.batscope4.plugins.classifier.kknn;

import ch.melvaria.batscope4.plugins.classifier.kknn.classifiers.KKNNClassifier;
import ch.wsl.batscope4.api.BatScopePlugin;

import org.pf4j.PluginWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KKNNClassifierPlugin extends BatScopePlugin {

    private static final Logger logger = LoggerFactory.getLogger(KKNNClassifierPlugin.class);

    /**
     * Shared by every caller through the static getters and toString; only the constructor sets
     * these.
     */
    private static String description = null;
    private static String provider = null;
    private static String version = null;

    public KKNNClassifierPlugin(PluginWrapper wrapper) {
        super(wrapper);
        provider = wrapper.getDescriptor().getProvider();
        version = wrapper.getDescriptor().getVersion();
        description = wrapper.getDescriptor().getPluginDescription();
    }

    // Getters
    public static String getVersion() {
        return version;
    }

    public static String getImplementationTitle() {
        // The fully qualified class name, not a descriptor value, so it is available even before
        // construction.
        return KKNNClassifierPlugin.class.getCanonicalName();
    }

    public static String getProvider() {return provider;}

    /**
     * KKNNClassifier.init resolves every model file against the static modelPath, so start must
     * run before the classifier is initialised.
     */
    @Override
    public void start() {
        // hand the plugin's model path to the classifier
        KKNNClassifier.modelPath = getModelPath();
    }

    @Override
    public void stop() {
    }

    @Override
    public final String toString() {
        return String.format("KKNN-Classifier{version=%s, provider=%s, description=%s}"
                , version
                , provider
                , description
        );
    }

}
