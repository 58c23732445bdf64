package com.dorsaza.mivoro.objects;

/**
 * Holds a title with one image value for the normal state and one for the selected state.
 */
public class SideItem {
	
	private String Title;
	private int imageResource;
	private int imageResourceSelected;
	
	public SideItem(String Title, int icon, int iconSelected) {
		this.Title = Title;
		this.imageResource = icon;
		this.imageResourceSelected = iconSelected;
	}
	
	public String getTitle() {
		return Title;
	}
	
	public int getImageResource() {
		return imageResource;
	}
	
	public int getImageResourceSelected() {
		return imageResourceSelected;
	}
}
