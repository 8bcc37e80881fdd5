/*
 * Stands in for com.zhihu.matisse.engine.impl.GlideEngine (the Matisse image picker), which no
 * registry serves. In Matisse it draws the picker's thumbnails with Glide; the stand-in picker is
 * the system's (see com.zhihu.matisse.Matisse), which draws its own, so this only records the
 * caller's choice of engine.
 */
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
