/*
 * Immutable holder of an id, a drawable int, a name and a content string, all fixed by the
 * constructor and only readable through getters.
 */
package com.landario.miyou.im.bean;

public class Item{
	private int id;
	private int drawable;
	private String itemName;
	private String itemContent;

	public Item(int id, int drawable, String itemName, String itemContent) {
		super();
		this.id = id;
		this.drawable = drawable;
		this.itemName = itemName;
		this.itemContent = itemContent;
	}

	public int getId() {
		return id;
	}

	public int getDrawable() {
		return drawable;
	}

	public String getItemName() {
		return itemName;
	}

	public String getItemContent() {
		return itemContent;
	}
}
