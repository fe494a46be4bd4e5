// Stand-in for Unity's UnityPlayer: the engine is not here. Each message that the plug-in sends
// to the game is printed and kept in MESSAGES, where a reader can see it.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

	/** Every message sent, as {gameObject, method, message}, oldest first. */
	public static final List<String[]> MESSAGES = Collections.synchronizedList(new ArrayList<String[]>());

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("[Unity] " + gameObject + "." + method + "(" + message + ")");
		MESSAGES.add(new String[] {gameObject, method, message});
	}
}
