/*
 * Tests KKNNClassifier against the example model under src/main/plugin/model and against tiny
 * one-feature models written into a temporary folder. Each test sets the static model path, then
 * builds and initialises a classifier. The tests check ranking, kernel weights, the votes cap,
 * empty results for calls that cannot be classified, refusal of incomplete models, and reading of
 * a feature-importance file.
 */
package ch.melvaria.batscope4.plugins.classifier.kknn.classifiers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.wsl.batscope4.api.classify.ClassifierResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class KKNNClassifierTest {

    @TempDir
    Path dir;

    // set up as the plugin's start() hands over its model path, then initialised as the host does
    private KKNNClassifier classifier(Path ModelPath) {
        // The model path is static, so it must be set before init, and each test that builds a
        // classifier overwrites it.
        KKNNClassifier.modelPath = ModelPath;
        KKNNClassifier classifier = new KKNNClassifier();
        classifier.init();
        return classifier;
    }

    // a model of one feature x, mean 0 and std 1, in the temporary folder
    private Path model(String KknnProperties, String Learnbase) throws IOException {
        // Every call rewrites all four files, so a test can start from a whole model and then
        // overwrite single files to break it.
        Files.writeString(dir.resolve("kknn.properties"), KknnProperties);
        Files.writeString(dir.resolve("classifier.properties"), "response=species\n");
        // With mean 0 and std 1, the distances in the tests below equal the raw x differences.
        Files.writeString(dir.resolve("features_meanstd.csv"), "name,mean,std\nx,0,1\n");
        Files.writeString(dir.resolve("lb.csv"), Learnbase);
        return dir;
    }

    @Test
    void exampleCallsGetTheSpeciesOfTheirNearestEntriesRanked() {
        KKNNClassifier classifier = classifier(Path.of("src/main/plugin/model"));
        Map<String, Map<String, Double>> calls = Map.of(
                "Pipistrellus pipistrellus", Map.of("fmax", 69.0, "fmin", 46.0, "dur", 5.0),
                "Myotis daubentonii", Map.of("fmax", 86.0, "fmin", 30.5, "dur", 3.4),
                "Nyctalus noctula", Map.of("fmax", 25.0, "fmin", 18.8, "dur", 19.0));

        for (Map.Entry<String, Map<String, Double>> call : calls.entrySet()) {
            List<ClassifierResponse> responses = classifier.classify(call.getValue(), null);

            assertEquals(call.getKey(), responses.get(0).getSpecies());
            assertEquals("species", responses.get(0).getResponseName());
            // Responses are ranked, with the first strictly heavier than the second, and this
            // check needs at least two responses.
            assertTrue(responses.get(0).getWeight() > responses.get(1).getWeight());
            // Weights are normalised, so all responses together sum to 1 within 1e-9.
            assertEquals(1.0, responses.stream().mapToDouble(ClassifierResponse::getWeight).sum(), 1e-9);
        }
    }

    // neighbours A at distance 1 and B at distance 4 from the call
    @ParameterizedTest
    @CsvSource({"inverse, 0.8", "exp, 0.99945", "gaussian, 0.88889"})
    void eachKernelWeightsTheNeighbours(String Kernel, double WeightOfA) throws IOException {
        // B comes first in the learnbase, so the expected order A, B shows ranking by weight
        // rather than by row.
        KKNNClassifier classifier = classifier(model("model=lb.csv\nk=2\nkernel=" + Kernel + "\n", "species,x\nB,4\nA,1\n"));

        List<ClassifierResponse> responses = classifier.classify(Map.of("x", 0.0), null);

        assertEquals(List.of("A", "B"), responses.stream().map(ClassifierResponse::getSpecies).toList());
        // For inverse, 0.8 is A's share of 1/1 against 1/4, which is 1 / (1 + 0.25).
        assertEquals(WeightOfA, responses.get(0).getWeight(), 1e-5);
        assertEquals(1 - WeightOfA, responses.get(1).getWeight(), 1e-5);
    }

    // the blank row, too short for the species column, is skipped
    @Test
    void votesCapTheList() throws IOException {
        // The header puts x before species, so columns are found by name. With k=3, all of A, B
        // and C are neighbours, and votes=2 keeps the two nearest.
        KKNNClassifier classifier = classifier(model("model=lb.csv\nk=3\nkernel=inverse\nvotes=2\n", "x,species\n1,A\n2,B\n\n3,C\n"));

        assertEquals(List.of("A", "B"), classifier.classify(Map.of("x", 0.0), null).stream().map(ClassifierResponse::getSpecies).toList());
    }

    @Test
    void callsThatCannotBeClassifiedGetNoResponse() throws IOException {
        // fewer features than the model gives
        KKNNClassifier example = classifier(Path.of("src/main/plugin/model"));
        assertTrue(example.classify(Map.of("fmax", 69.0, "fmin", 46.0), null).isEmpty());

        // fewer learnbase entries than k
        KKNNClassifier small = classifier(model("model=lb.csv\nk=3\nkernel=inverse\n", "species,x\nA,1\nB,2\n"));
        // Two entries cannot supply k=3 neighbours, so the result is an empty list rather than an
        // exception.
        assertTrue(small.classify(Map.of("x", 0.0), null).isEmpty());
    }

    @Test
    void incompleteModelsAreRefused() throws IOException {
        // a missing required property is named
        model("model=lb.csv\nkernel=inverse\n", "species,x\nA,1\n");
        // The message names the missing key in quotes.
        assertTrue(assertThrows(RuntimeException.class, () -> classifier(dir)).getMessage().contains("'k'"));
        // k is restored, and classifier.properties is then blanked, so only response is missing.
        Files.writeString(dir.resolve("kknn.properties"), "model=lb.csv\nk=1\nkernel=inverse\n");
        Files.writeString(dir.resolve("classifier.properties"), "\n");
        assertTrue(assertThrows(RuntimeException.class, () -> classifier(dir)).getMessage().contains("'response'"));

        // a learnbase without a feature's column, or without species
        model("model=lb.csv\nk=1\nkernel=inverse\n", "species,y\nA,1\n");
        // This learnbase has a y column, but the model's feature is x.
        assertTrue(assertThrows(RuntimeException.class, () -> classifier(dir)).getMessage().contains("Could not read learnbase"));
        model("model=lb.csv\nk=1\nkernel=inverse\n", "name,x\nA,1\n");
        // Here x is present but there is no species column, and both failures carry the same
        // message.
        assertTrue(assertThrows(RuntimeException.class, () -> classifier(dir)).getMessage().contains("Could not read learnbase"));
    }

    @Test
    void featureImportanceIsReadByName() throws IOException {
        Path file = Files.writeString(dir.resolve("importance.csv"), "name,importance\n\"fmax\",0.7\nfmin,0.3\n");
        LearnbaseProcessor processor = new LearnbaseProcessor("");

        processor.loadFeatureImportance(file);

        // The quotes around fmax are stripped, so that name matches as plainly as fmin does.
        assertEquals(Map.of("fmax", 0.7, "fmin", 0.3), processor.featureImportance);
    }
}
