/*
 * Loads the packaged plug-in from target/plugins with PF4J, as the host does, and checks that it
 * started and describes itself. It then classifies one call through the plug-in's Classifier
 * extension.
 */
package ch.melvaria.batscope4.plugins.classifier.kknn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.wsl.batscope4.api.classify.Classifier;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginManager;
import org.pf4j.PluginState;
import org.pf4j.PluginWrapper;

// the packaged plug-in, loaded and used as the host does
class KKNNClassifierPluginIT {

    @Test
    void hostLoadsStartsAndAsksThePlugin() {
        // The plug-in must already be packaged under target/plugins, relative to the working
        // directory, or the plug-in is not found.
        PluginManager pluginManager = new DefaultPluginManager(Path.of("target/plugins"));
        pluginManager.loadPlugins();
        pluginManager.startPlugins();

        PluginWrapper plugin = pluginManager.getPlugin("kknn-classifier");
        assertEquals(PluginState.STARTED, plugin.getPluginState());
        assertEquals("KKNN-Classifier{version=1.0.0, provider=melvaria, "
                + "description=Species classifier by weighted k nearest neighbours}", plugin.getPlugin().toString());

        // the plug-in's own extension: the test's class path holds a copy of its classes too
        List<Classifier> classifiers = pluginManager.getExtensions(Classifier.class, "kknn-classifier");
        assertEquals(1, classifiers.size());
        Classifier classifier = classifiers.get(0);
        // As in the host, init runs before the first classify.
        classifier.init();
        // This is the same Nyctalus noctula call the unit test uses, now sent across the plug-in
        // boundary with no audio.
        assertEquals("Nyctalus noctula",
                classifier.classify(Map.of("fmax", 25.0, "fmin", 18.8, "dur", 19.0), null).get(0).getSpecies());

        pluginManager.stopPlugins();
    }
}
