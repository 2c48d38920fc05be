/*
 * Holds one menu entry's tag, label, normal and pressed icons, and a Rect for its location.
 */
package com.ellaria.core;

import com.ellaria.logic.Image;

public class MenuItem {
	int tag;
	Image icon;	
	Image PressedIcon;
	String text;
	Rect loc;
	MenuItem(int tag, String text, Image icon, Image PressedIcon){
		this.tag = tag;
		this.text = text;
		this.icon = icon;	
		this.PressedIcon = PressedIcon;	
		loc = new Rect();
	}
}
