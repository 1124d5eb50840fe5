/*
 * Empty marker interface; WechatSendCallback implements it alongside SendReqCallback.
 */
package com.capacitorjs.plugins.camera;

public interface PickerCallback {
}
