/*
 * Immutable holder of a title and two int image values, one for the normal state and one for the
 * selected state.
 */
package com.dorsaza.mivoro.objects;

public class SideItem {
	
	private String title;
	private int imageResource;
	private int imageResourceSelected;
	
	public SideItem(String title, int icon, int iconSelected) {
		this.title = title;
		this.imageResource = icon;
		this.imageResourceSelected = iconSelected;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getImageResource() {
		return imageResource;
	}
	
	public int getImageResourceSelected() {
		return imageResourceSelected;
	}
}
