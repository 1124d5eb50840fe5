package com.capacitorjs.plugins.keyboard;

/**
 * Empty marker type for the keyboard event listener; callers cast it to KeyboardPlugin.
 */
public interface KeyboardHolder {
}
