/*
 * Builds shared static lists of integer ids from a semicolon-separated setting and from fixed
 * default lists. addIdToGroup picks a list by group number, with 0 to 3 naming the first four
 * lists and any other number going to otherGroupIds. An id is appended only if that list lacks it,
 * it passes the showAll or getIconStatus filter, and it is below 500 or allowLargeIds is set.
 * loadDefaultIds fills groups 2, 3, 4 and then 1, and on refresh first rebuilds customIds through
 * loadCustomIds. All state is static, so every caller shares the same lists.
 */
package info.selmevia.calendar;

import android.content.Context;

import java.util.ArrayList;

public class NoteIdRegistry {

	/**
	 * When true, new ids skip the getIconStatus check; it is read at each add, so changing it
	 * later does not alter ids already added or left out.
	 */
	public static boolean showAll = false;
	
	public static int groupCount = 4;
	
	public static ArrayList<Integer> customIds = new ArrayList<Integer>();
	public static ArrayList<Integer> secondGroupIds = new ArrayList<Integer>();
	public static ArrayList<Integer> thirdGroupIds = new ArrayList<Integer>();
	public static ArrayList<Integer> fourthGroupIds = new ArrayList<Integer>();
	public static ArrayList<Integer> otherGroupIds = new ArrayList<Integer>();
	
	/**
	 * Read at each add; while false, ids of 500 or more are dropped, for example 501 and 515 in
	 * the default lists.
	 */
	public static boolean allowLargeIds = false;
	
	public static void addIdToGroup(Context context, int group, int aId) {
		ArrayList<Integer> targetArray; 
		
		// Group 0 maps to customIds, 1 to secondGroupIds, 2 to thirdGroupIds and 3 to
		// fourthGroupIds; 4, a negative number or any larger number lands in otherGroupIds.
		if (group == 0) {
			targetArray = customIds;
		} else if (group == 1) {
			targetArray = secondGroupIds;
		} else if (group == 2) {
			targetArray = thirdGroupIds;
		} else if (group == 3) {
			targetArray = fourthGroupIds;
		} else {
			targetArray = otherGroupIds;
		}
		
		// indexOf on an Integer list compares by value, so an id already in this list is skipped,
		// though the same id may sit in another group's list; getIconStatus is queried only when
		// showAll is false and the id is new here.
		if (targetArray.indexOf(aId) == -1 && 
			(showAll || CalendarUtils.getIconStatus(context, aId) > 0)
			) {
			// Example: 510 with allowLargeIds false is dropped without notice, while 499 is added
			// whatever the flag.
			if (aId >= 500) {
				if (allowLargeIds) {
					targetArray.add(aId);
				}
			} else {
				targetArray.add(aId);
			}
		}
	}
	
	public static void loadCustomIds(Context context) {
		
		// An empty setting leaves customIds untouched; otherwise it is split on semicolons and
		// each trimmed piece is tried in order.
		if (!Settings.recentIconList.equals("")) {
			String[] customIconIdList = Settings.recentIconList.split(";");
			for (int i = 0; i != customIconIdList.length; i++) {
				String sIconId = customIconIdList[i].trim();
				// Blank pieces from doubled or trailing separators are skipped, so "12; 7;;"
				// yields 12 and then 7.
				if (sIconId.equals("")) {
					continue;
				}
				
				// Only pieces that CalendarUtils.isNumeric accepts are parsed; others such as
				// "abc" are ignored, and the order in the setting becomes the order in customIds.
				if (CalendarUtils.isNumeric(sIconId)) {	
					addIdToGroup(context, 0, Integer.parseInt(sIconId));
				}
			}
		}
	}
	
	public static void loadDefaultIds(Context context, boolean isRefresh) {
		// A refresh clears customIds first, so entries removed from the setting disappear; without
		// a refresh, customIds is left as it is.
		if (isRefresh) {
			customIds.clear();
			loadCustomIds(context);
		}
		
		// secondGroupIds (group 1) is filled last below, so a non-empty list means an earlier pass
		// reached the end. If every group-1 id was filtered out, a later call repeats the whole
		// pass, and the per-list duplicate check stops ids already present from being added twice.
		if (secondGroupIds.size() > 0) {
			return;
		}
		
		// Group 2 fills thirdGroupIds, and the call order here becomes the list order; ids of 500
		// or more in this block depend on allowLargeIds.
		addIdToGroup(context, 2, 263);
		addIdToGroup(context, 2, 225);
		
		addIdToGroup(context, 2, 171);
		addIdToGroup(context, 2, 266);
		addIdToGroup(context, 2, 264);
		addIdToGroup(context, 2, 265);
		addIdToGroup(context, 2, 153);
		addIdToGroup(context, 2, 176);
		addIdToGroup(context, 2, 501);
		
		addIdToGroup(context, 2, 504);
		addIdToGroup(context, 2, 505);
		addIdToGroup(context, 2, 152);
		addIdToGroup(context, 2, 510);
		addIdToGroup(context, 2, 506);
		addIdToGroup(context, 2, 514);
		addIdToGroup(context, 2, 164);
		addIdToGroup(context, 2, 183);
		addIdToGroup(context, 2, 160);
		
		addIdToGroup(context, 2, 509);
		addIdToGroup(context, 2, 157);
		addIdToGroup(context, 2, 507);
		addIdToGroup(context, 2, 512);
		addIdToGroup(context, 2, 503);
		addIdToGroup(context, 2, 63);
		addIdToGroup(context, 2, 513);
		addIdToGroup(context, 2, 511);
		addIdToGroup(context, 2, 182);
		
		addIdToGroup(context, 2, 191);
		addIdToGroup(context, 2, 38);
		addIdToGroup(context, 2, 508);
		addIdToGroup(context, 2, 154);
		addIdToGroup(context, 2, 186);
		addIdToGroup(context, 2, 190);
		addIdToGroup(context, 2, 232);
		addIdToGroup(context, 2, 273);
		addIdToGroup(context, 2, 269);
		
		addIdToGroup(context, 2, 165);
		addIdToGroup(context, 2, 138);
		addIdToGroup(context, 2, 59);
		addIdToGroup(context, 2, 242);
		addIdToGroup(context, 2, 250);
		addIdToGroup(context, 2, 175);
		addIdToGroup(context, 2, 262);
		addIdToGroup(context, 2, 179);
		addIdToGroup(context, 2, 172);
		
		addIdToGroup(context, 2, 188);
		addIdToGroup(context, 2, 64);
		addIdToGroup(context, 2, 84);
		addIdToGroup(context, 2, 85);
		addIdToGroup(context, 2, 271);
		addIdToGroup(context, 2, 155);
		addIdToGroup(context, 2, 156);
		addIdToGroup(context, 2, 163);
		addIdToGroup(context, 2, 161);
		
		addIdToGroup(context, 2, 166);
		addIdToGroup(context, 2, 39);
		addIdToGroup(context, 2, 158);
		addIdToGroup(context, 2, 159);
		addIdToGroup(context, 2, 173);
		addIdToGroup(context, 2, 270);
		addIdToGroup(context, 2, 174);
		
		addIdToGroup(context, 2, 65);
		addIdToGroup(context, 2, 178);
		addIdToGroup(context, 2, 180);
		addIdToGroup(context, 2, 181);
		addIdToGroup(context, 2, 227);
		addIdToGroup(context, 2, 177);
		addIdToGroup(context, 2, 185);
		addIdToGroup(context, 2, 187);
		addIdToGroup(context, 2, 192);
		addIdToGroup(context, 2, 226);
		
		addIdToGroup(context, 2, 193);
		addIdToGroup(context, 2, 194);
		addIdToGroup(context, 2, 195);
		addIdToGroup(context, 2, 196);
		addIdToGroup(context, 2, 200);
		addIdToGroup(context, 2, 197);
		addIdToGroup(context, 2, 207);
		addIdToGroup(context, 2, 228);
		addIdToGroup(context, 2, 209);
		addIdToGroup(context, 2, 229);
		
		addIdToGroup(context, 2, 254);
		addIdToGroup(context, 2, 238);
		addIdToGroup(context, 2, 246);
		addIdToGroup(context, 2, 251);
		addIdToGroup(context, 2, 255);
		addIdToGroup(context, 2, 261);
		
		addIdToGroup(context, 2, 237);
		addIdToGroup(context, 2, 208);
		addIdToGroup(context, 2, 189);
		
		// Group 3 fills fourthGroupIds; id 3 is also listed under group 1 below, and since
		// duplicates are checked per list it can end up in both.
		addIdToGroup(context, 3, 112);
		addIdToGroup(context, 3, 1);
		addIdToGroup(context, 3, 2);
		addIdToGroup(context, 3, 140);
		addIdToGroup(context, 3, 22);
		addIdToGroup(context, 3, 20);
		addIdToGroup(context, 3, 27);
		addIdToGroup(context, 3, 62);
		addIdToGroup(context, 3, 23);
		addIdToGroup(context, 3, 24);
		
		addIdToGroup(context, 3, 8);
		addIdToGroup(context, 3, 9);
		addIdToGroup(context, 3, 10);
		addIdToGroup(context, 3, 11);
		addIdToGroup(context, 3, 13);
		addIdToGroup(context, 3, 19);
		addIdToGroup(context, 3, 21);
		addIdToGroup(context, 3, 90);
		addIdToGroup(context, 3, 3);
		addIdToGroup(context, 3, 26);
		addIdToGroup(context, 3, 25);
		
		addIdToGroup(context, 3, 28);
		addIdToGroup(context, 3, 29);
		addIdToGroup(context, 3, 95);
		addIdToGroup(context, 3, 96);
		addIdToGroup(context, 3, 117);
		addIdToGroup(context, 3, 106);
		addIdToGroup(context, 3, 107);
		addIdToGroup(context, 3, 120);
		addIdToGroup(context, 3, 121);
		addIdToGroup(context, 3, 122);
		addIdToGroup(context, 3, 123);
		addIdToGroup(context, 3, 125);
		addIdToGroup(context, 3, 131);
		addIdToGroup(context, 3, 83);
		addIdToGroup(context, 3, 139);
		addIdToGroup(context, 3, 150);
		addIdToGroup(context, 3, 204);
		addIdToGroup(context, 3, 205);
		addIdToGroup(context, 3, 69);
		
		addIdToGroup(context, 3, 230);
		addIdToGroup(context, 3, 231);
		addIdToGroup(context, 3, 234);
		addIdToGroup(context, 3, 236);
		addIdToGroup(context, 3, 272);
		
		addIdToGroup(context, 3, 240);
		addIdToGroup(context, 3, 241);
		addIdToGroup(context, 3, 245);
		addIdToGroup(context, 3, 247);
		addIdToGroup(context, 3, 248);
		addIdToGroup(context, 3, 249);
		addIdToGroup(context, 3, 252);
		addIdToGroup(context, 3, 260);
		addIdToGroup(context, 3, 60);
		addIdToGroup(context, 3, 274);
		
		addIdToGroup(context, 3, 275);
		addIdToGroup(context, 3, 276);
		addIdToGroup(context, 3, 277);
		addIdToGroup(context, 3, 278);
		addIdToGroup(context, 3, 279);
		
		// Group 4 has no list of its own, so every id in this block goes to otherGroupIds.
		addIdToGroup(context, 4, 214);
		addIdToGroup(context, 4, 215);
		addIdToGroup(context, 4, 216);
		addIdToGroup(context, 4, 217);
		addIdToGroup(context, 4, 218);
		addIdToGroup(context, 4, 219);
		addIdToGroup(context, 4, 220);
		addIdToGroup(context, 4, 221);
		addIdToGroup(context, 4, 222);
		addIdToGroup(context, 4, 223);
		
		addIdToGroup(context, 4, 5);
		addIdToGroup(context, 4, 6);
		addIdToGroup(context, 4, 18);
		addIdToGroup(context, 4, 43);
		addIdToGroup(context, 4, 44);
		addIdToGroup(context, 4, 66);
		addIdToGroup(context, 4, 67);
		addIdToGroup(context, 4, 70);
		addIdToGroup(context, 4, 76);
		addIdToGroup(context, 4, 77);
		addIdToGroup(context, 4, 79);
		addIdToGroup(context, 4, 80);
		addIdToGroup(context, 4, 81);
		addIdToGroup(context, 4, 86);
		addIdToGroup(context, 4, 91);
		addIdToGroup(context, 4, 92);
		addIdToGroup(context, 4, 93);
		addIdToGroup(context, 4, 99);
		addIdToGroup(context, 4, 100);
		addIdToGroup(context, 4, 101);
		addIdToGroup(context, 4, 103);
		addIdToGroup(context, 4, 105);
		addIdToGroup(context, 4, 108);
		addIdToGroup(context, 4, 109);
		addIdToGroup(context, 4, 110);
		addIdToGroup(context, 4, 111);
		addIdToGroup(context, 4, 113);
		addIdToGroup(context, 4, 114);
		addIdToGroup(context, 4, 119);
		addIdToGroup(context, 4, 128);
		addIdToGroup(context, 4, 129);
		addIdToGroup(context, 4, 130);
		addIdToGroup(context, 4, 136);
		addIdToGroup(context, 4, 141);
		addIdToGroup(context, 4, 143);
		addIdToGroup(context, 4, 144);
		addIdToGroup(context, 4, 145);
		addIdToGroup(context, 4, 147);
		addIdToGroup(context, 4, 148);
		addIdToGroup(context, 4, 149);
		addIdToGroup(context, 4, 206);
		addIdToGroup(context, 4, 212);
		addIdToGroup(context, 4, 213);
		addIdToGroup(context, 4, 224);

		// Group 1 fills secondGroupIds, the list that the early-return check above tests.
		addIdToGroup(context, 1, 30);
		addIdToGroup(context, 1, 31);
		addIdToGroup(context, 1, 14);
		addIdToGroup(context, 1, 32);
		addIdToGroup(context, 1, 33);
		addIdToGroup(context, 1, 34);
		addIdToGroup(context, 1, 88);
		addIdToGroup(context, 1, 89);
		addIdToGroup(context, 1, 3);
		addIdToGroup(context, 1, 7);
		
		addIdToGroup(context, 1, 12);
		addIdToGroup(context, 1, 15);
		addIdToGroup(context, 1, 16);
		addIdToGroup(context, 1, 17);
		addIdToGroup(context, 1, 36);
		addIdToGroup(context, 1, 35);
		addIdToGroup(context, 1, 37);
		addIdToGroup(context, 1, 40);
		addIdToGroup(context, 1, 41);
		addIdToGroup(context, 1, 42);
		addIdToGroup(context, 1, 97);
		addIdToGroup(context, 1, 45);
		addIdToGroup(context, 1, 46);
		addIdToGroup(context, 1, 47);
		addIdToGroup(context, 1, 48);
		addIdToGroup(context, 1, 49);
		addIdToGroup(context, 1, 50);
		addIdToGroup(context, 1, 51);
		addIdToGroup(context, 1, 52);
		addIdToGroup(context, 1, 53);
		addIdToGroup(context, 1, 54);
		addIdToGroup(context, 1, 55);
		addIdToGroup(context, 1, 56);
		addIdToGroup(context, 1, 57);
		addIdToGroup(context, 1, 58);
		addIdToGroup(context, 1, 61);
		addIdToGroup(context, 1, 68);
		addIdToGroup(context, 1, 71);
		addIdToGroup(context, 1, 72);
		addIdToGroup(context, 1, 73);
		addIdToGroup(context, 1, 74);
		addIdToGroup(context, 1, 75);
		addIdToGroup(context, 1, 78);
		addIdToGroup(context, 1, 87);
		addIdToGroup(context, 1, 515);
		
		addIdToGroup(context, 1, 142);
		addIdToGroup(context, 1, 98);
		addIdToGroup(context, 1, 104);
		addIdToGroup(context, 1, 116);
		addIdToGroup(context, 1, 82);
		addIdToGroup(context, 1, 253);
		addIdToGroup(context, 1, 256);
		addIdToGroup(context, 1, 257);
		addIdToGroup(context, 1, 258);
		
		addIdToGroup(context, 1, 102);
		addIdToGroup(context, 1, 235);
		addIdToGroup(context, 1, 115);
		addIdToGroup(context, 1, 118);
		addIdToGroup(context, 1, 124);
		addIdToGroup(context, 1, 151);
		addIdToGroup(context, 1, 126);
		addIdToGroup(context, 1, 127);
		addIdToGroup(context, 1, 132);
		addIdToGroup(context, 1, 133);
		addIdToGroup(context, 1, 134);
		addIdToGroup(context, 1, 135);
		addIdToGroup(context, 1, 137);
		addIdToGroup(context, 1, 146);
		addIdToGroup(context, 1, 162);
		
		addIdToGroup(context, 1, 167);
		addIdToGroup(context, 1, 169);
		addIdToGroup(context, 1, 170);
		addIdToGroup(context, 1, 168);
		addIdToGroup(context, 1, 184);
		addIdToGroup(context, 1, 210);
		addIdToGroup(context, 1, 198);
		addIdToGroup(context, 1, 243);
		addIdToGroup(context, 1, 199);
		addIdToGroup(context, 1, 201);
		addIdToGroup(context, 1, 202);
		addIdToGroup(context, 1, 203);
		addIdToGroup(context, 1, 211);
		addIdToGroup(context, 1, 239);
		addIdToGroup(context, 1, 244);
		addIdToGroup(context, 1, 259);
		addIdToGroup(context, 1, 267);
		addIdToGroup(context, 1, 268);
	}

	
}
