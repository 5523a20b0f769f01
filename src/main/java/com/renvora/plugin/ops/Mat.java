/*
 * Holds a bitmap's pixels as a raw byte array with its width and height. It copies them in from a
 * Bitmap and back out to a new ARGB_8888 Bitmap, using native byte order both ways.
 */
package com.renvora.plugin.ops;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 图像矩阵兼容类，提供 Mat 和 Bitmap 的简单互转能力。
 */
public final class Mat {
    /**
     * Width times height times four bytes; for example, a 100 by 50 bitmap fills 20,000 bytes.
     */
    private byte[] data;
    private int width;
    private int height;

    public boolean empty() {
        return data == null || width == 0 || height == 0;
    }

    public int cols() {
        return width;
    }

    public int rows() {
        return height;
    }

    /**
     * A null bitmap or a failed copy is caught and returns false.
     */
    public boolean fromBitmap(Bitmap bitmap) {
        try {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
            buffer.order(ByteOrder.nativeOrder());
            // Another format, such as RGB_565, is converted first, so the bytes are ARGB_8888.
            Bitmap source = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
            source.copyPixelsToBuffer(buffer);
            data = buffer.array();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Needs the bytes from fromBitmap, since the new bitmap expects the same size, format and byte
     * order.
     */
    public Bitmap toBitmap() {
        if (empty() || data == null) return null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.nativeOrder());
            bitmap.copyPixelsFromBuffer(buffer);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Afterwards empty() is true and toBitmap returns null.
     */
    public void release() {
        data = null;
        width = 0;
        height = 0;
    }
}
