/*
 * Holds string constants shared as keys or marker values between classes. Only the values matter
 * at runtime, so changing a value changes what every reader and writer of that key uses, while
 * renaming a constant changes nothing at runtime.
 */
package com.rb.notifykeeper.helpers;

public class Const {

	public static final String TITLE_B = "titleB";
	public static final String SEARCH_STRING = "str";
	public static final String SEARCH = "search";
	public static final String IS_FROM_DATE_RANGE = "isFromDateRange";
	public static final String UNTIL_DATE_TIME = "untilDateTime";
	public static final String FROM_DATE_TIME = "fromDateTime";
	public static final String ADAPTER_MODE_NOTIFICATIONS = "adapterModeNotify";
	public static final String FAVOURITES_MODE = "favoritesMode";
	public static final String GALLERY = "gallery";
	public static final String CURRENT_PAGE = "currentPage";
	public static final String BIG_PICTURE = "bigPicture";
	public static final String DEFAULT_VIEW = "-9153234123";
	public static final String SHOW_MEDIA = "showMedia";
	/**
	 * The value is "showOngoin", not the constant's name; keep it unchanged so existing lookups
	 * keep matching.
	 */
	public static final String SHOW_ONGOING = "showOngoin";
	public static final String SLIDE = "slide";
	public static final String VIEW_MODE = "viewMode";

}
