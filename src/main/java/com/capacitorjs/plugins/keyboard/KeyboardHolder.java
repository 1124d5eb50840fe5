package com.capacitorjs.plugins.keyboard;

/**
 * Empty marker type; callers cast it to h_2 to reach the plugin.
 */
public interface KeyboardHolder {
}
