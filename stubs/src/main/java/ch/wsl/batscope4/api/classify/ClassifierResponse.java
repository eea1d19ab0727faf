// Stand-in for the host application's API, which cannot be had: only what the plug-ins call.
package ch.wsl.batscope4.api.classify;

public class ClassifierResponse {

    private final String species;
    private final String responseName;
    private final double weight;

    public ClassifierResponse(String Species, String ResponseName, double Weight) {
        species = Species;
        responseName = ResponseName;
        weight = Weight;
    }

    public String getSpecies() {return species;}

    public String getResponseName() {return responseName;}

    public double getWeight() {return weight;}
}
