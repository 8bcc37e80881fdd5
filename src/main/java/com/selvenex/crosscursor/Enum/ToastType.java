/*
 * Second argument to ReApp.showToast; BaseFragment passes Err on every failed request.
 */
package com.selvenex.crosscursor.Enum;

public enum ToastType {
    Suc,
    Err,
    Info,
}
