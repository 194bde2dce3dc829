/*
 * Win32 SIZE structure that JNA passes by value rather than by pointer.
 */
package application.core.targets

import com.sun.jna.Structure
import com.sun.jna.platform.win32.WinUser

class SIZEByValue(w: Int, h: Int) : WinUser.SIZE(w, h), Structure.ByValue
