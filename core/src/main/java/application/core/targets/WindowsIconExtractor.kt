/*
 * Turns a file path into an ARGB BufferedImage of its Windows shell icon. getIconForFile creates a
 * shell item for the path as an IShellItemImageFactory and has it render an HBITMAP at the
 * requested size. toBufferedImage then copies the bitmap's pixels through GetDIBits. The bitmap
 * and the COM object are freed in nested finally blocks, in the reverse order they were obtained.
 */
package application.core.targets

import com.sun.jna.Memory
import com.sun.jna.WString
import com.sun.jna.platform.win32.COM.COMUtils
import com.sun.jna.platform.win32.GDI32
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinGDI
import com.sun.jna.ptr.PointerByReference
import java.awt.image.BufferedImage

/**
 * Renders the shell icon of a file through `IShellItemImageFactory` (Windows only).
 */
object WindowsIconExtractor {
    private val IID_SHELL_ITEM_IMAGE_FACTORY = Guid.IID("{bcc18b79-ba16-442f-80c4-8a59c30c463b}")

    /** SIIGBF_ICONONLY: the icon, never a thumbnail of the file's content. */
    private const val SIIGBF_ICONONLY = 0x4

    /**
     * The icon of the file at [path], [width] x [height] pixels with alpha; throws on any COM or
     * GDI failure.
     */
    fun getIconForFile(width: Int, height: Int, path: String): BufferedImage {
        val factoryReference = PointerByReference()
        // If this call fails, nothing has been acquired yet, so throwing here needs no cleanup.
        COMUtils.checkRC(
            Shell32Extra.INSTANCE.SHCreateItemFromParsingName(
                WString(path), null, Guid.REFIID(IID_SHELL_ITEM_IMAGE_FACTORY), factoryReference,
            )
        )
        val factory = IShellItemImageFactory(factoryReference.value)
        try {
            val bitmapReference = PointerByReference()
            // checkRC throws on a failing HRESULT, and the outer finally still releases the
            // factory.
            COMUtils.checkRC(factory.GetImage(SIZEByValue(width, height), SIIGBF_ICONONLY, bitmapReference))
            val bitmap = WinDef.HBITMAP(bitmapReference.value)
            try {
                return bitmap.toBufferedImage()
            } finally {
                GDI32.INSTANCE.DeleteObject(bitmap)
            }
        } finally {
            factory.Release()
        }
    }

    /**
     * Copies the bitmap's 32-bit top-down pixels into an ARGB image.
     */
    private fun WinDef.HBITMAP.toBufferedImage(): BufferedImage {
        val info = WinGDI.BITMAP()
        // The copy uses the bitmap's own size, which is read from the bitmap here rather than
        // taken from the requested width and height.
        GDI32.INSTANCE.GetObject(this, info.size(), info.pointer)
        info.read()
        val width = info.bmWidth.toInt()
        val height = info.bmHeight.toInt()

        val bitmapInfo = WinGDI.BITMAPINFO().apply {
            bmiHeader.biWidth = width
            // A negative height asks GetDIBits for top-down rows, so row 0 is the top row, as
            // BufferedImage expects.
            bmiHeader.biHeight = -height
            bmiHeader.biPlanes = 1
            bmiHeader.biBitCount = 32
            bmiHeader.biCompression = WinGDI.BI_RGB
        }
        // 32 bits are four bytes per pixel; for example, a 32 x 32 icon needs 4096 bytes.
        val pixels = Memory(width.toLong() * height * 4)
        val deviceContext = User32.INSTANCE.GetDC(null)
        try {
            // GetDIBits returns 0 on failure, and the screen DC is released even when the check
            // throws.
            check(GDI32.INSTANCE.GetDIBits(deviceContext, this, 0, height, pixels, bitmapInfo, WinGDI.DIB_RGB_COLORS) != 0) {
                "GetDIBits failed"
            }
        } finally {
            User32.INSTANCE.ReleaseDC(null, deviceContext)
        }
        return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).apply {
            // On little-endian Windows, each BGRA pixel read as an int is 0xAARRGGBB, the packing
            // setRGB takes for TYPE_INT_ARGB, with a scan width of width ints per row.
            setRGB(0, 0, width, height, pixels.getIntArray(0, width * height), 0, width)
        }
    }
}
