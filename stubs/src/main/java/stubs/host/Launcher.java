// Stand-in for the host application, which cannot be had: loads and starts the plug-ins of a
// plugins root with PF4J, as the host does, and classifies the calls of a CSV with each classifier.
// Usage: Launcher <plugins root> <calls csv: a header of feature names, then one call a row>
package stubs.host;

import ch.wsl.batscope4.api.classify.Classifier;
import ch.wsl.batscope4.api.classify.ClassifierResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginManager;
import org.pf4j.PluginWrapper;

public class Launcher {

    public static void main(String[] Args) throws IOException {
        List<String> rows = Files.readAllLines(Path.of(Args[1]));
        String[] names = rows.get(0).split(",");

        PluginManager pluginManager = new DefaultPluginManager(Path.of(Args[0]));
        pluginManager.loadPlugins();
        pluginManager.startPlugins();
        for (PluginWrapper plugin : pluginManager.getStartedPlugins())
            System.out.println("plugin " + plugin.getPluginId() + ": " + plugin.getPlugin());

        for (Classifier classifier : pluginManager.getExtensions(Classifier.class)) {
            classifier.init();
            System.out.printf("classifier: %s, %s (%s), model %s, parameters %s, author %s, version %s%n",
                    classifier.getName(), classifier.getClassifierName(), classifier.getClassifierShortName(),
                    classifier.getModelName(), classifier.getParameters(), classifier.getAuthor(), classifier.getVersion());

            for (int i = 1; i < rows.size(); i++) {
                String[] values = rows.get(i).split(",");
                Map<String, Double> features = new LinkedHashMap<>();
                for (int f = 0; f < names.length && f < values.length; f++)
                    features.put(names[f].trim(), Double.parseDouble(values[f]));

                // the stand-in host has no recording
                List<ClassifierResponse> responses = classifier.classify(features, null);
                StringBuilder line = new StringBuilder("call " + i + ":");
                if (responses.isEmpty())
                    line.append(" no result");
                for (ClassifierResponse response : responses)
                    line.append(String.format(" %s (%s %.4f);", response.getSpecies(), response.getResponseName(), response.getWeight()));
                System.out.println(line);
            }
            classifier.cleanup();
        }

        pluginManager.stopPlugins();
    }
}
