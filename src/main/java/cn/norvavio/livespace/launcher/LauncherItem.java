/*
 * Holds the icon, label and target component of one launchable entry, all set once through the
 * constructor.
 */
package cn.norvavio.livespace.launcher;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

public class LauncherItem {

	Drawable icon;
	String name;
	ComponentName component;;
	
	public LauncherItem(Drawable i, String n, ComponentName cn){
		icon = i;
		name = n;
		component  =cn;
	}


}
