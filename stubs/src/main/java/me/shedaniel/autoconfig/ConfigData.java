// Replaces Cloth Config's AutoConfig me.shedaniel.autoconfig.ConfigData: marker for classes AutoConfig can hold.
package me.shedaniel.autoconfig;

/**
 * No validatePostLoad hook here, unlike AutoConfig's ConfigData.
 */
public interface ConfigData {
}
