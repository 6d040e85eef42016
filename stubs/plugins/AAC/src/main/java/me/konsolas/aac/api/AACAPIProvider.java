/* Stand-in for AAC's me.konsolas.aac.api.AACAPIProvider: other plugins look for this class to know
   that AAC is installed. */
package me.konsolas.aac.api;

public final class AACAPIProvider {

    private AACAPIProvider() {
    }
}
