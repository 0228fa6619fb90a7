// A plain stand-in for Unity's UnityPlayer: it logs the message that Unity would deliver.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String obj, String method, String message) {
        // Unlike Unity, which delivers to the named GameObject's method, this stub only logs
        // "obj.method: message".
        Log.i("Unity", obj + "." + method + ": " + message);
    }
}
