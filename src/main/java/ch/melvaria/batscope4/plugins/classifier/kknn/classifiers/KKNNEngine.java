package ch.melvaria.batscope4.plugins.classifier.kknn.classifiers;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// knn algorithm
public final class KKNNEngine {

    private static final Logger logger = LoggerFactory.getLogger(KKNNEngine.class);

    private String verbose;
    private double expSigma;

    // helper class for sorting
    class IndexValue {
        IndexValue(int Index, double Value) {index=Index; value=Value;}
        int index;
        double value;
    }

    public KKNNEngine (double ExpSigma, String Verbose)
    {
        expSigma = ExpSigma;
        verbose = Verbose;
    }

    /* sort a double-array by contents (ascending by default) and return the sorted original-indexes
    * */
    private int[] argsort(double[] Values) {
        // The sort is stable, so equal distances keep learnbase order.
        return argsort(Values, true);
    }

    private int[] argsort(double[] Values, boolean Ascending) {
        // create an array of indexes
        Integer[] indices = new Integer[Values.length];
        for (int i = 0; i < indices.length; i++)
            indices[i] = i;

        // sort the indexes by values
        Arrays.sort(indices, new Comparator<Integer>() {
            @Override
            public int compare(final Integer i1, final Integer i2) {
                // Multiplying by -1 flips the order for descending sorts.
                return (Ascending?1:-1) * Double.compare(Values[i1], Values[i2]);
            }
        });

        // unbox
        return Arrays.stream(indices).mapToInt(Integer::intValue).toArray();
    }

    /**
     * Iterates over FeatureData's length, so SampleData must be at least as long.
     */
    private double euclideanDistance(double[] SampleData, double[] FeatureData)
    {
        double sum = 0;
        for(int i = 0; i < FeatureData.length; ++i){
            double featureDiff = SampleData[i] - FeatureData[i];
            sum += featureDiff * featureDiff;
        }
        return Math.sqrt(sum);
    }

    /**
     * Only the first K weights are filled and normalized; the rest stay 0. A zero distance gets
     * weight 1e9 instead of dividing by zero, so an exact match outweighs the other neighbours.
     * Example: distances 1 and 2 give raw 1 and 0.5, normalized to 0.667 and 0.333.
     */
    private double[] inverseWeights(int K, double[] Distances)
    {
        // create the neighbor weights
        double[] weights = new double[Distances.length];
        double sum = 0.;
        for(int i = 0; i < K; ++i){
            double w = 1e9;
            if (Distances[i] > 0 )
                w = 1 / Distances[i];
            sum += w;
            weights[i] = w;
        }

        // normalize the weights
        for(int i = 0; i < K; ++i)
            weights[i] /= sum;

        return weights;
    }

    private double[] expWeights(int K, double[] Distances, double Sigma)
    {
        double[] weights = new double[Distances.length];
        double sum = 0.;
        // s2 = 2*sigma^2; with sigma 1, a distance of 1 gives exp(-0.5), about 0.61.
        double s2 = 2 * Math.pow(Sigma, 2);
        for(int i = 0; i < K; ++i){
            double w = 1;
            if (Distances[i] > 0 ) {
                double d2 = Math.pow(Distances[i], 2);
                w = Math.exp(-d2/s2);
            }
            sum += w;
            weights[i] = w;
        }

        // normalize the weights
        for(int i = 0; i < K; ++i)
            weights[i] /= sum;

        return weights;
    }

    private double[] gaussianWeights(int K, double[] Distances)
    {
        // create the neighbor weights
        double[] weights = new double[Distances.length];
        double sum = 0.;
        for(int i = 0; i < K; ++i){
            double w = 1e9;
            if (Distances[i] > 0 )
                w = 1 / (Distances[i] * (2 * (i + 1)));
            sum += w;
            weights[i] = w;
        }

        // normalize the weights
        for(int i = 0; i < K; ++i)
            weights[i] /= sum;

        return weights;
    }

    public Map<String, Double> classify (LearnbaseProcessor LBP,
                                         Map<String,Double> SampleFeatures,
                                         int K,
                                         String Kernel)
    {
        return classify (LBP, LBP.learnbase, SampleFeatures, K, Kernel);
    }

    public Map<String, Double> classify (LearnbaseProcessor LBP,
                                        LearnbaseType Learnbase,
                                        Map<String,Double> SampleFeatures,
                                        int K,
                                        String Kernel)
    {
        Map<String, Double> votes = new HashMap<String, Double>();

        // Also guarantees K entries exist for the indexing into orderedIndexes below.
        if (Learnbase.entries() < K)
            return votes;

        // first normalize the sample-features
        // the normalization-parameters are stored in the learnbase
        double[] normalizedFeatures = LBP.normalize(SampleFeatures);

        // loop through all learnbase-entries and calculate the distance
        double[] distances = new double[Learnbase.entries()];

        for (int i=0; i < Learnbase.entries(); i++)
        {
            LearnbaseType.LBEntry lbe = Learnbase.data.get(i);
            distances[i] = euclideanDistance(normalizedFeatures, lbe.features);
        }

        // sort distances increasing and get the index-array
        int[] orderedIndexes = argsort(distances);

        double []k_near_dists = new double[K];
        for (int i = 0; i < K; i++) {
            int idx = orderedIndexes[i];
            k_near_dists[i] = distances[idx];
        }

        // create weights of the nearest neighbors
        double[] wts;
        // Substring match: any kernel name containing "exp" or "gau" selects that weighting;
        // anything else falls back to inverse distance.
        if (Kernel.contains("exp")) {
            wts = expWeights(K, k_near_dists, expSigma);
        }
        else if (Kernel.contains("gau")) {
            wts = gaussianWeights(K, k_near_dists);
        }
        else
        {
            wts = inverseWeights(K, k_near_dists);
        }

        // sum up the weights per species
        for(int i = 0; i < K; ++i){
                int predictedIndex = orderedIndexes[i];
                LearnbaseType.LBEntry lbe = Learnbase.data.get(predictedIndex);
                if (lbe != null) {
                    double w = wts[i];
                    String predictedClass = lbe.species;
                    Double old = votes.get(predictedClass);
                    if (old == null) {
                        votes.put(predictedClass, w);
                    } else {
                        votes.put(predictedClass, old + w);
                    }
                }
        }

        // create an ordered map
        Map<String, Double> sortedVotes = new LinkedHashMap<String, Double>();

        // Ties in the summed weight are ordered by HashMap iteration order, which is not defined.
        votes.entrySet()
                .stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .forEachOrdered(x -> sortedVotes.put(x.getKey(), x.getValue()));

        return sortedVotes;
    }
}
