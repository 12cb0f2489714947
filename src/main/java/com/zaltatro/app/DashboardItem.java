/*
 * Plain record for one dashboard entry: type chooses the tap action, and id is its target.
 */
package com.zaltatro.app;

public class DashboardItem
{
	public int id;
	public String img;
	public String title;
	public int type;

	public DashboardItem()
	{
	}

	public DashboardItem(int type, int id, String title, String img)
	{
		this.type = type;
		this.id = id;
		this.title = title;
		this.img = img;
	}
}
