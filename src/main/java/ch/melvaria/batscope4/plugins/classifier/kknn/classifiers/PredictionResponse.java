package ch.melvaria.batscope4.plugins.classifier.kknn.classifiers;

/** A class to hold results of species identification
 *
 */
public class PredictionResponse {

    public String predictedTaxon; // what is the speciesname
    public String inputTaxon;
    public double confidence;
    public final String fingerprint;
    public final String sequence;

    /**
     * Taxa start empty and confidence at 0 until they are set.
     */
    public PredictionResponse(String Fingerprint, String Sequence) {
        this.fingerprint = Fingerprint;
        this.sequence = Sequence;
        inputTaxon = "";
        predictedTaxon = "";
        confidence = 0;
    }
}
