// Stand-in for the host application's API, which cannot be had: only what the plug-ins call.
package ch.wsl.batscope4.api.classify;

import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;

import org.pf4j.ExtensionPoint;

public interface Classifier extends ExtensionPoint {

    void init();

    void cleanup();

    // ranked responses for one call's features
    List<ClassifierResponse> classify(Map<String, Double> CallFeatures, AudioInputStream CallAudioInputStream);

    Map<String, String> getParameters();

    String getName();

    String getClassifierName();

    String getClassifierShortName();

    String getModelName();

    String getAuthor();

    String getVersion();
}
