/*
 * Adds SHCreateItemFromParsingName to the JNA Shell32 binding and loads that binding lazily.
 */
package application.core.targets

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.PointerByReference

// Shell32 binding with a function the JNA platform interface lacks.
interface Shell32Extra : Shell32 {
    /**
     * Returns an HRESULT, and on success writes the interface pointer requested by guid into
     * reference.
     */
    fun SHCreateItemFromParsingName(path: WString?, bindCtx: Pointer?, guid: Guid.REFIID, reference: PointerByReference): WinNT.HRESULT

    companion object {
        /**
         * The shell32 library is loaded on first access to INSTANCE, not when the class loads.
         */
        val INSTANCE: Shell32Extra by lazy {
            Native.load("shell32", Shell32Extra::class.java)
        }

    }
}
