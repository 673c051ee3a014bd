// Stand-in for Fabric Loader's net.fabricmc.loader.api.ModContainer: a loaded mod, reduced to its metadata.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();
}
