/*
 * Stand-in for Unity's UnityPlayer, which only a Unity player build has. UnitySendMessage prints
 * the game object, method and message that Unity would receive.
 */
package com.unity3d.player

object UnityPlayer {
    @JvmStatic
    fun UnitySendMessage(gameObject: String, method: String, message: String) {
        println("UnitySendMessage [$gameObject] $method $message")
    }
}
