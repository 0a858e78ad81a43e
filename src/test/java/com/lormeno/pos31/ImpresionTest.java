/*
 * Checks that Utils.decodeBitmap packs a bitmap into a header followed by rows of one bit per
 * pixel, where only dark pixels set a bit.
 */
package com.lormeno.pos31;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lormeno.pos31.printUtilsBT.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImpresionTest {

    @Test
    public void decodeBitmapDaCabeceraYFilasRaster() {
        Bitmap bmp = Bitmap.createBitmap(9, 2, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(8, 0, Color.BLACK);
        bmp.setPixel(3, 1, Color.DKGRAY);
        bmp.setPixel(4, 1, Color.TRANSPARENT);
        bmp.setPixel(5, 1, Color.LTGRAY);

        // Width 9 rounds up to 2 bytes per row. Row 0 gives 0x80 twice, for pixels 0 and 8. Row 1
        // gives 0x10 for dark gray pixel 3, while transparent and light gray stay clear.
        byte[] esperado = {0x1D, 0x76, 0x30, 0, 2, 0, 2, 0,
                (byte) 0x80, (byte) 0x80,
                0x10, 0x00};
        assertArrayEquals(esperado, Utils.decodeBitmap(bmp));
    }
}
