// Stand-in for the host application's API, which cannot be had: only what the plug-ins call.
package ch.wsl.batscope4.api;

import java.nio.file.Path;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public abstract class BatScopePlugin extends Plugin {

    public BatScopePlugin(PluginWrapper Wrapper) {
        super(Wrapper);
    }

    // the plugin's model folder: 'model' inside the plugin's own folder
    public Path getModelPath() {
        return getWrapper().getPluginPath().resolve("model");
    }
}
