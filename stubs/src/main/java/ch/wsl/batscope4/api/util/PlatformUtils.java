// Stand-in for the host application's API, which cannot be had: only what the plug-ins call.
package ch.wsl.batscope4.api.util;

public final class PlatformUtils {

    public enum GenericProperties { Verbose }

    // a host setting, read from the system property named after the constant in lower case; null when unset
    public static String getGenericProperty(GenericProperties Property) {
        return System.getProperty(Property.name().toLowerCase());
    }
}
