/* Stand-in for the nend SDK (not the real SDK): only the members that the adapter calls. */
package net.nend.android;

public interface NendAdVideo {
    boolean isLoaded();
}
