/*
 * Maps styleable attribute groups to arrays of attribute identifiers, and gives named positions
 * into one of those arrays. The DragSortListView_* constants are indices 0 to 17 into the 18-entry
 * DragSortListView array. That is the usual shape passed to obtainStyledAttributes, so each typed
 * value can be read by name. The other two arrays have no index constants here.
 */
package com.zaltatro.app;

public abstract class R$styleable {
  /**
   * Each index is the position of its attribute's id in DragSortListView: click_remove_id is 0, so
   * its value is read from slot 0 of the styled attributes obtained with that array.
   */
  public static int DragSortListView_click_remove_id = 0;
  
  public static int DragSortListView_collapsed_height = 1;
  
  public static int DragSortListView_drag_enabled = 2;
  
  public static int DragSortListView_drag_handle_id = 3;
  
  public static int DragSortListView_drag_scroll_start = 4;
  
  public static int DragSortListView_drag_start_mode = 5;
  
  public static int DragSortListView_drop_animation_duration = 6;
  
  public static int DragSortListView_fling_handle_id = 7;
  
  public static int DragSortListView_float_alpha = 8;
  
  public static int DragSortListView_float_background_color = 9;
  
  public static int DragSortListView_max_drag_scroll_speed = 10;
  
  public static int DragSortListView_remove_animation_duration = 11;
  
  public static int DragSortListView_remove_enabled = 12;
  
  public static int DragSortListView_remove_mode = 13;
  
  public static int DragSortListView_slide_shuffle_speed = 14;
  
  public static int DragSortListView_sort_enabled = 15;
  
  public static int DragSortListView_track_drag_sort = 16;
  
  public static int DragSortListView_use_default_controller = 17;
  
  /**
   * Eighteen entries, matching the index constants 0 through 17 in order; reordering either side
   * would make each constant read a different attribute.
   */
  public static int[] DragSortListView = new int[] { 
      2130968662, 2130968663, 2130968665, 2130968666, 2130968668, 2130968669, 2130968670, 2130968672, 2130968673, 2130968674, 
      2130968713, 2130968720, 2130968721, 2130968722, 2130968725, 2130968726, 2130968728, 2130968739 };
  
  public static int[] com_perm_kate = new int[] { 
      2130968576, 2130968577, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 
      2130968588, 2130968589, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 
      2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 
      2130968608, 2130968609, 2130968610, 2130968611, 2130968612, 2130968613, 2130968614, 2130968615, 2130968616, 2130968617, 
      2130968618, 2130968619, 2130968620, 2130968621, 2130968622, 2130968623, 2130968624, 2130968625, 2130968626, 2130968627, 
      2130968628, 2130968629, 2130968630, 2130968631, 2130968632, 2130968633, 2130968634, 2130968635, 2130968636, 2130968637, 
      2130968638, 2130968639, 2130968640, 2130968641, 2130968642, 2130968643, 2130968644, 2130968645, 2130968646, 2130968647, 
      2130968648, 2130968649, 2130968650, 2130968651, 2130968667, 2130968671, 2130968686 };
  
  /**
   * Two attribute ids whose positions 0 and 1 have no named index constants here.
   */
  public static int[] com_perm_kate_preference_SeekBarPreference = new int[] { 2130968712, 2130968714 };
}
