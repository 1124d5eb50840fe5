/*
 * Empty marker interface; ActivityResultHandler implements it alongside ActivityResultCallback.
 */
package com.capacitorjs.plugins.camera;

public interface ResultCallback {
}
