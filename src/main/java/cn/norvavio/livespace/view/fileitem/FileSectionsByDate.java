/*
 * Splits file records into up to three date groups (today, yesterday and earlier) for a sectioned
 * list, and keeps them ordered by the fixed weights 0, 1 and 2. initialize must run first, since
 * it creates the collections and the localized names every other method uses. sections and
 * sectionOrders are parallel vectors: index i holds a group and its weight, and empty groups are
 * left out. The index-based methods treat all groups as one flat list, counting rows section by
 * section.
 */
package cn.norvavio.livespace.view.fileitem;

import android.content.Context;

import cn.norvavio.livespace.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class FileSectionsByDate
{
	
	Vector<List<FileItem>> sections;
	Vector<Integer> sectionOrders;
	
	HashMap<String, Integer> sectionNameWeights;
	
	String nameToday;
	String nameYestoday;
	String nameEarlier;
	
	Date today;
	
	
	public void initialize(Context context, List<FileItem> fileArray)
	{
		// Start of the current day in the default time zone; anything after it counts as today.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		
		today = cal.getTime();
		
		nameToday = context.getString(R.string.view_listSectionToday);
		nameYestoday = context.getString(R.string.view_listSectionYestoday);
		nameEarlier = context.getString(R.string.view_listSectionEvenEarlier);
		
		sections = new Vector<List<FileItem>>();
		sectionOrders = new Vector<Integer>();
		sectionNameWeights = new HashMap<String, Integer>();
		
		// Each localized name maps to its weight, which fixes where its section sits and lets
		// nameOfSection map a weight back to a name.
		sectionNameWeights.put(nameToday, 0);
		sectionNameWeights.put(nameYestoday, 1);
		sectionNameWeights.put(nameEarlier, 2);
		
		List<FileItem> todayFile = new ArrayList<FileItem>();
		List<FileItem> yestodayFile = new ArrayList<FileItem>();
		List<FileItem> anyDayFile = new ArrayList<FileItem>();
	
		// One day in milliseconds, 86,400,000.
		long secendsInDay = 24 * 3600 * 1000;
		
		Date yestoday = new Date(today.getTime() - secendsInDay);
		
		for(int i = 0; i < fileArray.size(); i ++)
		{
			FileItem file = fileArray.get(i) ;
			Date time = file.getDate();
			
			// after is strict, so a file stamped exactly at the boundary falls into the older
			// group.
			if(time.after(today))
				todayFile.add(file);
			else if(time.after(yestoday))
				yestodayFile.add(file);
			else
				anyDayFile.add(file);
			
		}
		
		setSection(todayFile , nameToday);
		setSection(yestodayFile , nameYestoday);
		setSection(anyDayFile , nameEarlier);
		
	}
	
	
	/**
	 * Inserts or replaces a group by the weight of its name, keeping sectionOrders ascending; a
	 * null or empty list, or a name with no weight, is ignored. Example: with weights [0, 2] held,
	 * the yesterday group (weight 1) stops at position 1 because 1 < 2, giving [0, 1, 2].
	 */
	public void setSection(List<FileItem> section, String name)
	{
		if(section == null || section.size() == 0)
			return;
		
		Integer weightObj = sectionNameWeights.get(name);
		if(weightObj == null)
			return;
		
		int weight = weightObj;
		
		int sectionPosition = 0;
		int count = sectionOrders.size();
		boolean bFound = false;
		
		for(; sectionPosition < count; sectionPosition ++)
		{
			if(weightObj == sectionOrders.get(sectionPosition))
			{
				bFound = true;
				break;
			}
	
			if(weight < sectionOrders.get(sectionPosition))
				break;
		}
		
		// A group with the same weight replaces the old one in place; otherwise both vectors get
		// an insertion at the same index so they stay aligned.
		if(bFound)
		{
			sections.set(sectionPosition, section);
		}
		else
		{
			sections.insertElementAt(section, sectionPosition);
			sectionOrders.insertElementAt(weightObj, sectionPosition);
		}
		
	}
	
	public List<List<FileItem>> getArray()
	{
		return sections;
	}
	
	public String nameOfSection(Integer section)
	{
		Integer weighObj = sectionOrders.get(section);
		
		for(String name : sectionNameWeights.keySet())
		{
			if(weighObj == sectionNameWeights.get(name))
			{
				return name;
			}
		}
		
		// Reached when no name maps to the weight at that position.
		return null;
	}
	
	public int numberOfSections()
	{
		return sections.size();
	}
	
	public int numberOfRowsInSection(int section)
	{
		if(section >= sections.size())
		{
			return 0;
		}
		
		List<FileItem>array = sections.get(section);
		
		return (array == null)?0: array.size();
	}
	
	public FileItem objectOfSection(int section, int row)
	{
		if(section >= sections.size())
		{
			return null;
		}
		
		List<FileItem>array = sections.get(section);
		
		return (array != null && row < array.size())? array.get(row) : null;
	}
	
	
	public void removeSectionAtIndex(int sectionId)
	{
		sections.remove(sectionId);
		sectionOrders.remove(sectionId);
	}
	
	public void removeSection(List<FileItem> section)
	{
		int index = sections.indexOf(section);
		
		if(index >= 0)
		{
			removeSectionAtIndex(index);
		}
	}
	
	/**
	 * Removes only the first record whose ID matches and then returns; a group left empty is
	 * dropped together with its weight.
	 */
	public void removeObjectByFileID(String fileID)
	{
		for(List<FileItem> array: sections)
		{
			if(array == null)
				continue;
			
			for(FileItem object: array)
			{
				String aFileID = object.getFileID();
				if(fileID.equals(aFileID))
				{
					array.remove(object);
					if(array.size() == 0)
						removeSection(array);
					return;
				}
				
			}
		}
	}
	
	/**
	 * index counts across all sections; with section sizes 2 and 3, index 3 is row 1 of the second
	 * section. A group emptied here is kept.
	 */
	public void removeObjectByIndex(int index)
	{
		for(int i = 0; i < sections.size(); i ++)
		{
			int count = numberOfRowsInSection(i);
			
			if(index < count)
			{
				List<FileItem> array = sections.get(i);
				array.remove(index);
				return;
			}
			
			index -= count;
		}
	}
	
	/**
	 * Puts a record at the top of the today group, first removing any record with the same ID so
	 * it appears once. If there are no sections, or the first one is not today, a new today group
	 * is created at position 0. A null ID is rejected.
	 */
	public void addObject(FileItem object)
	{
		String fileID = object.getFileID();
		if(fileID == null) 
		{
			return;
		}
		
		removeObjectByFileID(fileID);
		
		boolean bNeedNewSection = false;
		if(sections.size() == 0 )
			bNeedNewSection = true;
		else if(sectionOrders.get(0) != 0)
			bNeedNewSection = true;
		
		if(bNeedNewSection)
		{
			List<FileItem> array = new ArrayList<FileItem>();
			array.add(object);
			setSection(array, this.nameToday);
		}
		else
		{
			List<FileItem>array = sections.get(0);
			array.add(0, object);
		}
		
	}

	public void clearAll()
	{
		sections.clear();
		sectionOrders.clear();
	}
	
	public int itemCount()
	{
		int count = 0;
		
		for(int i = 0; i < sections.size(); i ++)
		{
			count += numberOfRowsInSection(i);
		}
		
		return count;
	}
	
	public FileItem itemAtIndex(int index)
	{
		
		for(int i = 0; i < sections.size(); i ++)
		{
			int count = numberOfRowsInSection(i);
			
			if(index < count)
			{
				FileItem item = objectOfSection(i, index);
				return item;
			}
			
			index -= count;
		}
		
		
		return null;
	}
	
	
	/**
	 * Returns 0 when index is past the last row, the same as for a row in the first section.
	 */
	public int sectionIndexByItemIndex(int index)
	{
		int i =0;
		
		for(i = 0; i < sections.size(); i ++)
		{
			int count = numberOfRowsInSection(i);
			
			if(index < count)
			{
				return i;
			}
			
			index -= count;
		}
		
		return 0;
	}
	
}
