/*
 * Holds the dashboard entries in one static list and stores them in the app's private file
 * dash.bin. The list loads once when the class is first used, and save writes the whole list. The
 * file is a version byte and a count byte, then for each item type and id as ints and title and
 * img as modified UTF-8 strings.
 */
package com.zaltatro.app;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public abstract class DashboardItems
{
	public static final ArrayList<DashboardItem> items = new ArrayList<>();
	static
	{
		load();
	}

	public static void load()
	{
		try
		{
			File file = new File(KApplication.current.getFilesDir(),"dash.bin");
			// With no file, the list is left as it is, which is empty on first load.
			if (!file.exists())
				return;
			items.clear();
			DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
			// The version byte is skipped, not checked.
			input.readByte();
			// The count is one signed byte, so the list must hold at most 127 items to load back
			// as saved.
			byte count = input.readByte();
			for (int i = 0; i < count; i++) {
				DashboardItem item = new DashboardItem();
				item.type = input.readInt();
				item.id = input.readInt();
				item.title = input.readUTF();
				item.img = input.readUTF();
				items.add(item);
			}
			} finally {
				input.close();
			}
		} catch (Throwable e) {
			// A read failure is reported, and any items added before it stay in the list.
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	public static void save()
	{
		try
		{
			// Serializes into memory first, so an error such as a null title throws before
			// dash.bin is opened, and the old file is kept.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(buffer);
			output.writeByte(1);
			output.writeByte(items.size());
			for (DashboardItem item : items)
			{
				output.writeInt(item.type);
				output.writeInt(item.id);
				output.writeUTF(item.title);
				output.writeUTF(item.img);
			}
			// MODE_PRIVATE replaces any existing file with the new contents.
			FileOutputStream fileOutput = KApplication.current.openFileOutput("dash.bin", Context.MODE_PRIVATE);
			try {
				buffer.writeTo(fileOutput);
			} finally {
				fileOutput.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}
}
