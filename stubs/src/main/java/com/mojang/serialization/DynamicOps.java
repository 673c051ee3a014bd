// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DynamicOps: names a data format (here only NBT is implemented).
package com.mojang.serialization;

public interface DynamicOps<T> {
}
