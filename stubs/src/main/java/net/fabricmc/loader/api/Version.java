// Stand-in for Fabric Loader's net.fabricmc.loader.api.Version: a mod version as written in fabric.mod.json.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
