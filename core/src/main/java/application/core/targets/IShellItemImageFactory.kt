package application.core.targets

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.COM.Unknown
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.PointerByReference

/**
 * Minimal JNA binding for `IShellItemImageFactory`. Because this is a COM vtable the method's slot
 * index must match the real interface — `GetImage` is the 4th member
 * (IUnknown 0-2: QueryInterface/AddRef/Release, IShellItemImageFactory 3: GetImage).
 */
class IShellItemImageFactory(pvInstance: Pointer) : Unknown(pvInstance) {
    /**
     * Calls vtable slot 3 with this interface pointer first, as COM methods require. A null native
     * result throws IllegalArgumentException.
     */
    fun GetImage(size: SIZEByValue, flags: Int, bitmap: PointerByReference): WinNT.HRESULT =
        requireNotNull(_invokeNativeObject(3, arrayOf(pointer, size, flags, bitmap), WinNT.HRESULT::class.java)) {
            "Native windows result code was null"
        } as WinNT.HRESULT
}
