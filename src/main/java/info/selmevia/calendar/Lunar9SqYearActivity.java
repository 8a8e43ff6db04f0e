/*
 * Renders a nine-square star chart for one Gregorian year, along with the year's lunar
 * stem-branch, animal and spring status, two direction tables, an age list and a twelve-month row.
 * onCreate reads the year from the intent, fills the fixed star and month tables, inflates the
 * layout and calls updateYearViews, which runs again each time the action-bar year spinner picks a
 * different year. updateYearViews clears every square, derives a row number from the year's
 * digits, lays that starGrid row into the nine squares and records where certain stars landed in
 * the oneStar to nineStar fields. The text-table builders then read those fields, so they must run
 * after the layout step. Which tables, labels and colours appear depends on the Settings language
 * flags, Settings.calendarType and the device's country and time zone.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;


import java.util.ArrayList;
import java.util.Calendar;

/**
 * All state lives in public fields shared by the helpers, and every view helper looks views up
 * with findViewById, so none of them may run before changeAppearance has set the activity_9sq_year
 * layout.
 */
public class Lunar9SqYearActivity extends AdActivity {

    /**
     * tableText1 and tableText2 receive the two plain-text direction lists from fillTextBlocks and
     * tableText3 the HTML age list from fillAgeTable; all are bound in changeAppearance before the
     * first updateYearViews call.
     */
    public TextView tableText1;
    public TextView tableText2;
    public TextView tableText3;
    public TextView tableText4;
    /**
     * Heading above the grid: in Japanese mode the year followed by its stem-branch, otherwise the
     * stem-branch followed by the sq_game_name string.
     */
    public TextView diagramTitle;
    /**
     * Row titles are only written outside Japanese mode; Japanese mode leaves them as the layout
     * defines them.
     */
    public TextView titleRow1;
    public TextView titleRow2;
    /**
     * Both info views receive HTML built in updateYearViews: basicInfo1 the Western and lunar year
     * lines, basicInfo2 the animal and spring lines.
     */
    public TextView basicInfo1;
    public TextView basicInfo2;
    /**
     * The activity itself, passed as the Context to the CalendarUtils and GanZhiUtils helpers.
     */
    public Context context = this;
    public ScrollView scrollView;
    public LinearLayout monthTableLayout;
    /**
     * Gregorian year being shown. It starts as the current year, may be replaced by the "year"
     * intent extra before the spinner is built, and is overwritten by the spinner listener.
     */
    public int year = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Nine rows of nine stars, indexed by the derived number modulo 9; within a row, index i is
     * square i+1. Every row is a permutation of 1 to 9, and row k is row 0 with each star advanced
     * by k, wrapping 9 to 1. The centre (index 4) therefore holds k, or 9 for row 0. initTables
     * fills it; until then every entry is zero.
     */
    public int[][] starGrid = new int[9][9];
    /**
     * Three rows of twelve month stars, one row per branch group chosen in buildMonthLine. Each
     * row counts down by one per month, wrapping from 1 to 9, and rows 1 and 2 start three and six
     * below row 0.
     */
    public int[][] monthGrid = new int[3][12];
    /**
     * Square numbers (1 to 9) where applyStarLayout last found stars 1, 2, 4, 6, 8 and 9, or -1
     * before the first layout. Every starGrid row holds each star exactly once, so each layout
     * overwrites all of them.
     */
    public int oneStar = -1;
    public int twoStar = -1;
    public int fourStar = -1;
    public int sixStar = -1;
    public int eightStar = -1;
    public int nineStar = -1;
    /**
     * Square holding star 5 in the current layout. fillTextBlocks and fillJapaneseSummary read it
     * for their main-direction line.
     */
    public int specialYearStar = -1;
    // square (2, 4, 6 or 8) marked with R.string.sq_cn_special1
    public int specialSlot = -1;
    /**
     * When true, applyStarLayout calls adjustMinWidths on every layout; nothing in this class sets
     * it to false.
     */
    public boolean useMinWidth = true;
    /**
     * Spinner labels, built once from the year at setup; the listener indexes into it by position.
     */
    public ArrayList<String> yearOptions;
    public Spinner yearSpinner;

    /**
     * Resolves a string resource by name at run time, so callers can build names such as "sq_name"
     * plus a star number. Resources.getIdentifier yields 0 when no such resource exists, and
     * passing 0 on to setText or getString throws.
     */
    public final int getStringId(String idStr) {
        return getResources().getIdentifier(idStr, "string", getPackageName());
    }

    /**
     * Maps square numbers 1 to 9 to the nine grid cell ids. Any other value, such as 0 or -1,
     * falls through to the first cell's id.
     */
    public final int getSquareId(int id) {
        int squareId = R.id.sq1;

        switch (id) {
            case (1):
                squareId = R.id.sq1;
                break;
            case (2):
                squareId = R.id.sq2;
                break;
            case (3):
                squareId = R.id.sq3;
                break;
            case (4):
                squareId = R.id.sq4;
                break;
            case (5):
                squareId = R.id.sq5;
                break;
            case (6):
                squareId = R.id.sq6;
                break;
            case (7):
                squareId = R.id.sq7;
                break;
            case (8):
                squareId = R.id.sq8;
                break;
            case (9):
                squareId = R.id.sq9;
                break;
        }

        return squareId;
    }

    /**
     * Maps 1 to 12 to the twelve month cells, 0 to the visible header cell and -1 to the second
     * header cell that fillMonthRow hides. Other values fall back to the first month cell.
     */
    public final int getMonthLayoutId(int id) {
        int squareId = R.id.sqm1;

        switch (id) {
            case (1):
                squareId = R.id.sqm1;
                break;
            case (2):
                squareId = R.id.sqm2;
                break;
            case (3):
                squareId = R.id.sqm3;
                break;
            case (4):
                squareId = R.id.sqm4;
                break;
            case (5):
                squareId = R.id.sqm5;
                break;
            case (6):
                squareId = R.id.sqm6;
                break;
            case (7):
                squareId = R.id.sqm7;
                break;
            case (8):
                squareId = R.id.sqm8;
                break;

            case (9):
                squareId = R.id.sqm9;
                break;

            case (10):
                squareId = R.id.sqm10;
                break;
            case (11):
                squareId = R.id.sqm11;
                break;
            case (12):
                squareId = R.id.sqm12;
                break;
            case (0):
                squareId = R.id.sqm0;
                break;
            case (-1):
                squareId = R.id.sqm00;
                break;

        }

        return squareId;
    }

    public final RelativeLayout getSquareLayout(int id) {
        int squareId = getSquareId(id);
        // The cast requires each of the nine cells to be a RelativeLayout in the inflated layout.
        return (RelativeLayout) this.findViewById(squareId);
    }

    /**
     * Finds the cell first, then the named child inside it. The same child ids repeat in every
     * cell, so looking them up from the cell rather than the activity picks that cell's view. An
     * id absent from the layout makes square null, and the second lookup then throws.
     */
    public final TextView getStarNameView(int id) {
        int squareId = getSquareId(id);
        View square = this.findViewById(squareId);
        return (TextView) square.findViewById(R.id.tvStarName);
    }

    /**
     * Same two-step lookup as getStarNameView, for the cell's direction label, which is tied to
     * the square and never to a star.
     */
    public final TextView getDirectionView(int id) {
        int squareId = getSquareId(id);
        View square = this.findViewById(squareId);
        return (TextView) square.findViewById(R.id.tvDirection);
    }

    /**
     * Main description line of a cell, rewritten on every layout and coloured per language mode.
     */
    public final TextView getDescView(int id) {
        int squareId = getSquareId(id);
        View square = this.findViewById(squareId);
        return (TextView) square.findViewById(R.id.tvDesc);
    }

    /**
     * Second description line, which carries the markers added by fillTextBlocks. clearAll hides
     * it until appendItem or appendSpecialPair shows it again.
     */
    public final TextView getDesc2View(int id) {
        int squareId = getSquareId(id);
        View square = this.findViewById(squareId);
        return (TextView) square.findViewById(R.id.tvDesc2);
    }

    /**
     * Nature label of a cell. applyStarLayout fills it outside Japanese mode but always leaves it
     * hidden.
     */
    public final TextView getNatureView(int id) {
        int squareId = getSquareId(id);
        View square = this.findViewById(squareId);
        return (TextView) square.findViewById(R.id.tvNature);
    }

    /**
     * Returns 0 when no sq_nature resource exists for the star; applyStarLayout passes the result
     * straight to setText.
     */
    public final int getNatureStringId(int id) {
        return getResources().getIdentifier("sq_nature" + id, "string", getPackageName());
    }

    /**
     * Unlike getColorByName, this does not catch a missing resource or an unparsable colour
     * string, so either error propagates out of applyStarLayout.
     */
    public final int getNatureColor(int id) {
        String colorStr = getString(getResources().getIdentifier("sq_nature_color" + id, "string", getPackageName()));
        return Color.parseColor(colorStr);
    }

    /**
     * Stars 2 and 5 get red; all others, including 0 or -1, get black. Only the description lines
     * outside Japanese mode use this.
     */
    public final int getColorForStar(int star) {
        int color = Color.BLACK;

        if (star == 2) {
            color = Color.RED;
        } else if (star == 5) {
            color = Color.RED;
        }

        return color;
    }

    /**
     * The argument is a square number, not a star. Any value outside 1 to 9 gives an empty string,
     * including -1 before the first layout and 0 from getBranchSlot.
     */
    public final String getDirectionName(int star) {
        String direction = "";

        if (star == 1) {
            direction = getString(R.string.sq_direction1);
        } else if (star == 2) {
            direction = getString(R.string.sq_direction2);
        } else if (star == 3) {
            direction = getString(R.string.sq_direction3);
        } else if (star == 4) {
            direction = getString(R.string.sq_direction4);
        } else if (star == 5) {
            direction = getString(R.string.sq_direction5);
        } else if (star == 6) {
            direction = getString(R.string.sq_direction6);
        } else if (star == 7) {
            direction = getString(R.string.sq_direction7);
        } else if (star == 8) {
            direction = getString(R.string.sq_direction8);
        } else if (star == 9) {
            direction = getString(R.string.sq_direction9);
        }

        return direction;
    }

    /**
     * Places the year's branch text on an outer square. Four branches get squares 8, 2, 4 and 6
     * alone, and the other eight share squares 7, 1, 3 and 9 in pairs, so square 5 is never
     * returned. Returns 0 when nothing matches, or when reading the branch throws (a null branch,
     * for instance), after printing the stack trace.
     */
    public final int getBranchSlot(GanZhiYear ganZhi) {
        try {
            if (ganZhi.branch.contains("子")) {
                return 8;
            } else if (ganZhi.branch.contains("午")) {
                return 2;
            } else if (ganZhi.branch.contains("卯")) {
                return 4;
            } else if (ganZhi.branch.contains("酉")) {
                return 6;
            } else if (ganZhi.branch.contains("丑") || ganZhi.branch.contains("寅")) {
                return 7;
            } else if (ganZhi.branch.contains("辰") || ganZhi.branch.contains("巳")) {
                return 1;
            } else if (ganZhi.branch.contains("未") || ganZhi.branch.contains("申")) {
                return 3;
            } else if (ganZhi.branch.contains("戌") || ganZhi.branch.contains("亥")) {
                return 9;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Gives the square opposite across the centre, 10 minus the input, for 1 to 8. Every other
     * input returns 1: 9, but also 0 and -1. So reverseStar(getBranchSlot(...)) turns the 0
     * failure value into square 1.
     */
    public final int reverseStar(int star) {
        if (star == 1) {
            return 9;
        } else if (star == 2) {
            return 8;
        } else if (star == 3) {
            return 7;
        } else if (star == 4) {
            return 6;
        } else if (star == 5) {
            return 5;
        } else if (star == 6) {
            return 4;
        } else if (star == 7) {
            return 3;
        } else if (star == 8) {
            return 2;
        }

        return 1;
    }

    public final String trimString(String str) {
        return str.trim();
    }

    /**
     * Must run before updateYearViews. buildYearInfo and buildMonthLine index these arrays, and
     * with the zero-filled defaults the layout would look up sq_name0 and similar resources.
     */
    public void initTables() {
        // Row k is row 0 with every star raised by k, wrapping past 9. For example, row 3 index 0
        // is 8+3 = 11, which wraps to 2.
        starGrid[0] = new int[]{8, 4, 6, 7, 9, 2, 3, 5, 1};
        starGrid[1] = new int[]{9, 5, 7, 8, 1, 3, 4, 6, 2};
        starGrid[2] = new int[]{1, 6, 8, 9, 2, 4, 5, 7, 3};
        starGrid[3] = new int[]{2, 7, 9, 1, 3, 5, 6, 8, 4};
        starGrid[4] = new int[]{3, 8, 1, 2, 4, 6, 7, 9, 5};
        starGrid[5] = new int[]{4, 9, 2, 3, 5, 7, 8, 1, 6};
        starGrid[6] = new int[]{5, 1, 3, 4, 6, 8, 9, 2, 7};
        starGrid[7] = new int[]{6, 2, 4, 5, 7, 9, 1, 3, 8};
        starGrid[8] = new int[]{7, 3, 5, 6, 8, 1, 2, 4, 9};

        // Descending sequences: row 0 starts at 8, row 1 at 5 and row 2 at 2, each wrapping from 1
        // to 9.
        monthGrid[0] = new int[]{8, 7, 6, 5, 4, 3, 2, 1, 9, 8, 7, 6};
        monthGrid[1] = new int[]{5, 4, 3, 2, 1, 9, 8, 7, 6, 5, 4, 3};
        monthGrid[2] = new int[]{2, 1, 9, 8, 7, 6, 5, 4, 3, 2, 1, 9};
    }

    /**
     * Derives the chart number from the year's digits, lays it out via applyStarLayout and returns
     * a text dump of the grid; updateYearViews uses only the layout side effect. Years of 1000 or
     * less leave the grid and star fields unchanged and return an empty string. Only the first
     * four digits are read, so a five-digit year uses a truncated sum.
     */
    public final String buildYearInfo(int year) {
        StringBuffer sb = new StringBuffer();

        if (year > 1000) {
            String sYearJiBase = "" + year;

            int jiNum1 = Integer.parseInt("" + sYearJiBase.charAt(0));
            int jiNum2 = Integer.parseInt("" + sYearJiBase.charAt(1));
            int jiNum3 = Integer.parseInt("" + sYearJiBase.charAt(2));
            int jiNum4 = Integer.parseInt("" + sYearJiBase.charAt(3));

            // Example for 2024: 2+0+2+4 = 8, which needs no reduction. The number is then 11-8 =
            // 3, so row 3, whose centre star is 3, is used.
            int jiNum = jiNum1 + jiNum2 + jiNum3 + jiNum4;

            // reduce the digit sum until it is at most 11
            while (jiNum > 11) {
                // For a four-digit year a sum above 11 has exactly two digits (it is at most 36),
                // so adding charAt(0) and charAt(1) is enough. For example, 1999 sums to 28, then
                // 2+8 = 10.
                sYearJiBase = "" + jiNum;

                jiNum1 = Integer.parseInt("" + sYearJiBase.charAt(0));
                jiNum2 = Integer.parseInt("" + sYearJiBase.charAt(1));

                jiNum = jiNum1 + jiNum2;
            }

            // After reduction the sum is at most 11, so this gives at most 10. For example, 1999
            // ends as 11-10 = 1, and a sum of exactly 11, as for 2009, gives 0.
            jiNum = 11 - jiNum;

            // 0 is shown as 9. Since 9 % 9 still selects row 0, whose centre star is 9, the shown
            // number and the layout agree.
            if (jiNum == 0) {
                jiNum = 9;
            }

            // Sets the star fields that fillTextBlocks and fillJapaneseSummary read later. A
            // number of 10, reachable only with five-digit years, wraps to row 1 inside
            // applyStarLayout.
            applyStarLayout(jiNum);

            // For 2024 the result is "2024(3): " followed by the rows 2, 7, 9 and 1, 3, 5 and 6,
            // 8, 4, each row ending in a newline.
            String gridStr = buildSquareString(jiNum % 9);

            sb.append(year + "(" + jiNum + "): " + "\n" + gridStr);
        }

        return sb.toString();
    }

    /**
     * Joins a new label onto whatever the view already shows, using the "、" separator. It also
     * un-hides the view, because clearAll leaves second description lines GONE.
     */
    public final void appendItem(TextView textView, String value) {
        if (textView.getText().toString().equals("")) {
            textView.setText(value);
        } else {
            textView.setText(textView.getText().toString() + "、" + value);
        }

        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Marks a branch square and its opposite with two different suffixes. Unlike appendItem it
     * concatenates with no separator, relying on clearAll having emptied both views.
     */
    public final void appendSpecialPair(TextView sq1, TextView sq7) {
        sq1.setText(sq1.getText().toString() + getString(R.string.sq_cn_special2));
        sq1.setVisibility(View.VISIBLE);

        sq7.setText(sq7.getText().toString() + getString(R.string.sq_cn_special2b));
        sq7.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the sq_jp_special3 note on a new line under the existing description and turns the
     * whole view red. trim drops the leading newline when the view was empty.
     */
    public final void appendJpSpecial(TextView textView) {
        String text = textView.getText().toString();
        textView.setText((text + "\n" + getString(R.string.sq_jp_special3)).trim());
        textView.setTextColor(Color.RED);
    }

    /**
     * Resets every grid cell before a new year is laid out, so that no text, colour or marker from
     * the previous year survives; updateYearViews calls it just before buildYearInfo. It does not
     * touch tableText3 or the month row, which their own builders rewrite whole.
     */
    public final void clearAll() {
        tableText1.setText("");
        tableText2.setText("");

        // clear 9-square star name, numbers, etc
        TextView star1 = getStarNameView(1);
        TextView star2 = getStarNameView(2);
        TextView star3 = getStarNameView(3);
        TextView star4 = getStarNameView(4);
        TextView star5 = getStarNameView(5);
        TextView star6 = getStarNameView(6);
        TextView star7 = getStarNameView(7);
        TextView star8 = getStarNameView(8);
        TextView star9 = getStarNameView(9);

        star1.setText("");
        star2.setText("");
        star3.setText("");
        star4.setText("");
        star5.setText("");
        star6.setText("");
        star7.setText("");
        star8.setText("");
        star9.setText("");

        // clear 9-square star name, numbers, etc
        TextView direction1 = getDirectionView(1);
        TextView direction2 = getDirectionView(2);
        TextView direction3 = getDirectionView(3);
        TextView direction4 = getDirectionView(4);
        TextView direction5 = getDirectionView(5);
        TextView direction6 = getDirectionView(6);
        TextView direction7 = getDirectionView(7);
        TextView direction8 = getDirectionView(8);
        TextView direction9 = getDirectionView(9);

        direction1.setText("");
        direction2.setText("");
        direction3.setText("");
        direction4.setText("");
        direction5.setText("");
        direction6.setText("");
        direction7.setText("");
        direction8.setText("");
        direction9.setText("");

        // clear 9-square star name, numbers, etc
        TextView desc1 = getDescView(1);
        TextView desc2 = getDescView(2);
        TextView desc3 = getDescView(3);
        TextView desc4 = getDescView(4);
        TextView desc5 = getDescView(5);
        TextView desc6 = getDescView(6);
        TextView desc7 = getDescView(7);
        TextView desc8 = getDescView(8);
        TextView desc9 = getDescView(9);

        desc1.setText("");
        desc2.setText("");
        desc3.setText("");
        desc4.setText("");
        desc5.setText("");
        desc6.setText("");
        desc7.setText("");
        desc8.setText("");
        desc9.setText("");

        desc1.setTextColor(Color.BLACK);
        desc2.setTextColor(Color.BLACK);
        desc3.setTextColor(Color.BLACK);
        desc4.setTextColor(Color.BLACK);
        desc5.setTextColor(Color.BLACK);
        desc6.setTextColor(Color.BLACK);
        desc7.setTextColor(Color.BLACK);
        desc8.setTextColor(Color.BLACK);
        desc9.setTextColor(Color.BLACK);

        // clear 9-square star name, numbers, etc
        TextView desc4Star1 = getDesc2View(1);
        TextView desc4Star2 = getDesc2View(2);
        TextView desc4Star3 = getDesc2View(3);
        TextView desc4Star4 = getDesc2View(4);
        TextView desc4Star5 = getDesc2View(6);
        TextView desc4Star6 = getDesc2View(7);
        TextView desc4Star7 = getDesc2View(8);
        TextView desc4Star8 = getDesc2View(9);

        desc4Star1.setText("");
        desc4Star2.setText("");
        desc4Star3.setText("");
        desc4Star4.setText("");
        desc5.setText("");
        desc4Star5.setText("");
        desc4Star6.setText("");
        desc4Star7.setText("");
        desc4Star8.setText("");

        // Markers appended later by fillTextBlocks therefore appear in red.
        desc4Star1.setTextColor(Color.RED);
        desc4Star2.setTextColor(Color.RED);
        desc4Star3.setTextColor(Color.RED);
        desc4Star4.setTextColor(Color.RED);
        desc5.setTextColor(Color.RED);
        desc4Star5.setTextColor(Color.RED);
        desc4Star6.setTextColor(Color.RED);
        desc4Star7.setTextColor(Color.RED);
        desc4Star8.setTextColor(Color.RED);

        desc4Star1.setVisibility(View.GONE);
        desc4Star2.setVisibility(View.GONE);
        desc4Star3.setVisibility(View.GONE);
        desc4Star4.setVisibility(View.GONE);
        desc5.setVisibility(View.GONE);
        desc4Star5.setVisibility(View.GONE);
        desc4Star6.setVisibility(View.GONE);
        desc4Star7.setVisibility(View.GONE);
        desc4Star8.setVisibility(View.GONE);

        // clear 9-square star name, numbers, etc
        TextView nature1 = getNatureView(1);
        TextView nature2 = getNatureView(2);
        TextView nature3 = getNatureView(3);
        TextView nature4 = getNatureView(4);
        TextView nature5 = getNatureView(5);
        TextView nature6 = getNatureView(6);
        TextView nature7 = getNatureView(7);
        TextView nature8 = getNatureView(8);
        TextView nature9 = getNatureView(9);

        // Natures are emptied and reset to black here; applyStarLayout refills them outside
        // Japanese mode but keeps them hidden.
        nature1.setText("");
        nature2.setText("");
        nature3.setText("");
        nature4.setText("");
        nature5.setText("");
        nature6.setText("");
        nature7.setText("");
        nature8.setText("");
        nature9.setText("");

        nature1.setTextColor(Color.BLACK);
        nature2.setTextColor(Color.BLACK);
        nature3.setTextColor(Color.BLACK);
        nature4.setTextColor(Color.BLACK);
        nature5.setTextColor(Color.BLACK);
        nature6.setTextColor(Color.BLACK);
        nature7.setTextColor(Color.BLACK);
        nature8.setTextColor(Color.BLACK);
        nature9.setTextColor(Color.BLACK);
    }

    /**
     * Copies one starGrid row into the nine cells. Name, colour and description come from
     * resources keyed by the star number, while direction labels stay tied to the square. jiNum is
     * reduced modulo 9 here, so 9 and 0 both select row 0 and 10 selects row 1. Before touching
     * any view it records where stars 1, 2, 4, 5, 6, 8 and 9 sit; stars 3 and 7 are not tracked.
     */
    public final void applyStarLayout(int jiNum) {
        int[] stars = starGrid[jiNum % 9];

        // Stored values are 1-based square numbers. Row 3 is {2,7,9,1,3,5,6,8,4}, so star 1 at
        // index 3 sets oneStar to 4, star 5 at index 5 sets specialYearStar to 6 and star 2 at
        // index 0 sets twoStar to 1.
        for (int i = 0; i != stars.length; ++i) {
            if (stars[i] == 1) {
                oneStar = i + 1;
            }

            if (stars[i] == 5) {
                specialYearStar = i + 1;
            }

            if (stars[i] == 2) {
                twoStar = i + 1;
            }

            if (stars[i] == 4) {
                fourStar = i + 1;
            }

            if (stars[i] == 8) {
                eightStar = i + 1;
            }

            if (stars[i] == 6) {
                sixStar = i + 1;
            }

            if (stars[i] == 9) {
                nineStar = i + 1;
            }
        }

        // Runs on every layout, so the minimum widths follow the current orientation.
        if (useMinWidth) {
            adjustMinWidths();
        }

        // change star name, numbers, etc
        TextView star1 = getStarNameView(1);
        TextView star2 = getStarNameView(2);
        TextView star3 = getStarNameView(3);
        TextView star4 = getStarNameView(4);
        TextView star5 = getStarNameView(5);
        TextView star6 = getStarNameView(6);
        TextView star7 = getStarNameView(7);
        TextView star8 = getStarNameView(8);
        TextView star9 = getStarNameView(9);

        // setText(int) treats the value as a resource id, so a star with no sq_name resource gives
        // id 0 and throws.
        star1.setText(getStringId("sq_name" + stars[0]));
        star2.setText(getStringId("sq_name" + stars[1]));
        star3.setText(getStringId("sq_name" + stars[2]));
        star4.setText(getStringId("sq_name" + stars[3]));
        star5.setText(getStringId("sq_name" + stars[4]));
        star6.setText(getStringId("sq_name" + stars[5]));
        star7.setText(getStringId("sq_name" + stars[6]));
        star8.setText(getStringId("sq_name" + stars[7]));
        star9.setText(getStringId("sq_name" + stars[8]));

        // getColorByName falls back to black when the sq_color entry is missing or unparsable.
        int colorId = getColorByName("sq_color" + stars[0]);
        star1.setTextColor(colorId);
        star2.setTextColor(getColorByName("sq_color" + stars[1]));
        star3.setTextColor(getColorByName("sq_color" + stars[2]));
        star4.setTextColor(getColorByName("sq_color" + stars[3]));
        star5.setTextColor(getColorByName("sq_color" + stars[4]));
        star6.setTextColor(getColorByName("sq_color" + stars[5]));
        star7.setTextColor(getColorByName("sq_color" + stars[6]));
        star8.setTextColor(getColorByName("sq_color" + stars[7]));
        star9.setTextColor(getColorByName("sq_color" + stars[8]));

        // change star name, numbers, etc
        TextView direction1 = getDirectionView(1);
        TextView direction2 = getDirectionView(2);
        TextView direction3 = getDirectionView(3);
        TextView direction4 = getDirectionView(4);
        TextView direction5 = getDirectionView(5);
        TextView direction6 = getDirectionView(6);
        TextView direction7 = getDirectionView(7);
        TextView direction8 = getDirectionView(8);
        TextView direction9 = getDirectionView(9);

        // Directions are fixed per square and do not move with the stars.
        direction1.setText(R.string.sq_direction1);
        direction2.setText(R.string.sq_direction2);
        direction3.setText(R.string.sq_direction3);
        direction4.setText(R.string.sq_direction4);
        direction5.setText(R.string.sq_direction5);
        direction6.setText(R.string.sq_direction6);
        direction7.setText(R.string.sq_direction7);
        direction8.setText(R.string.sq_direction8);
        direction9.setText(R.string.sq_direction9);

        // change star name, numbers, etc
        TextView body1 = getDescView(1);
        TextView body2 = getDescView(2);
        TextView body3 = getDescView(3);
        TextView body4 = getDescView(4);
        TextView body5 = getDescView(5);
        TextView body6 = getDescView(6);
        TextView body7 = getDescView(7);
        TextView body8 = getDescView(8);
        TextView body9 = getDescView(9);

        // Japanese mode shows each star's description, then overrides the square holding star 5
        // and the square opposite it (10 minus its number) with two special notes in red. When
        // star 5 is in the centre, its description is blanked instead.
        if (Settings.isJapanese) {
            body1.setText(getStringId("sq_desc" + stars[0]));
            body2.setText(getStringId("sq_desc" + stars[1]));
            body3.setText(getStringId("sq_desc" + stars[2]));
            body4.setText(getStringId("sq_desc" + stars[3]));
            body5.setText(getStringId("sq_desc" + stars[4]));
            body6.setText(getStringId("sq_desc" + stars[5]));
            body7.setText(getStringId("sq_desc" + stars[6]));
            body8.setText(getStringId("sq_desc" + stars[7]));
            body9.setText(getStringId("sq_desc" + stars[8]));

            // The chain checks the squares in order and exactly one holds star 5. In row 3,
            // stars[5] is 5, so square 6 gets sq_jp_special1 and square 4 gets sq_jp_special2.
            if (stars[0] == 5) {
                body1.setText(getString(R.string.sq_jp_special1));
                body9.setText(getString(R.string.sq_jp_special2));

                body1.setTextColor(Color.RED);
                body9.setTextColor(Color.RED);
            } else if (stars[1] == 5) {
                body2.setText(getString(R.string.sq_jp_special1));
                body8.setText(getString(R.string.sq_jp_special2));

                body2.setTextColor(Color.RED);
                body8.setTextColor(Color.RED);
            } else if (stars[2] == 5) {
                body3.setText(getString(R.string.sq_jp_special1));
                body7.setText(getString(R.string.sq_jp_special2));

                body3.setTextColor(Color.RED);
                body7.setTextColor(Color.RED);
            } else if (stars[3] == 5) {
                body4.setText(getString(R.string.sq_jp_special1));
                body6.setText(getString(R.string.sq_jp_special2));

                body4.setTextColor(Color.RED);
                body6.setTextColor(Color.RED);
            } else if (stars[4] == 5) {
                // Centre case: there is no opposite square, so only the centre text is cleared.
                body5.setText("");
            } else if (stars[5] == 5) {
                body6.setText(getString(R.string.sq_jp_special1));
                body4.setText(getString(R.string.sq_jp_special2));

                body6.setTextColor(Color.RED);
                body4.setTextColor(Color.RED);
            } else if (stars[6] == 5) {
                body7.setText(getString(R.string.sq_jp_special1));
                body3.setText(getString(R.string.sq_jp_special2));

                body7.setTextColor(Color.RED);
                body3.setTextColor(Color.RED);
            } else if (stars[7] == 5) {
                body8.setText(getString(R.string.sq_jp_special1));
                body2.setText(getString(R.string.sq_jp_special2));

                body8.setTextColor(Color.RED);
                body2.setTextColor(Color.RED);
            } else if (stars[8] == 5) {
                body9.setText(getString(R.string.sq_jp_special1));
                body1.setText(getString(R.string.sq_jp_special2));

                body9.setTextColor(Color.RED);
                body1.setTextColor(Color.RED);
            }
        } else {
            body1.setText(getStringId("sq_desc" + stars[0]));
            body2.setText(getStringId("sq_desc" + stars[1]));
            body3.setText(getStringId("sq_desc" + stars[2]));
            body4.setText(getStringId("sq_desc" + stars[3]));
            body5.setText(getStringId("sq_desc" + stars[4]));

            // Needed because clearAll hid this view through desc5.
            body5.setVisibility(View.VISIBLE);

            body6.setText(getStringId("sq_desc" + stars[5]));
            body7.setText(getStringId("sq_desc" + stars[6]));
            body8.setText(getStringId("sq_desc" + stars[7]));
            body9.setText(getStringId("sq_desc" + stars[8]));
        }

        // Outside Japanese mode, stars 2 and 5 are red and the rest black. Japanese mode keeps the
        // reds set above and the black reset from clearAll.
        if (!Settings.isJapanese) {
            body1.setTextColor(getColorForStar(stars[0]));
            body2.setTextColor(getColorForStar(stars[1]));
            body3.setTextColor(getColorForStar(stars[2]));
            body4.setTextColor(getColorForStar(stars[3]));
            body5.setTextColor(getColorForStar(stars[4]));
            body6.setTextColor(getColorForStar(stars[5]));
            body7.setTextColor(getColorForStar(stars[6]));
            body8.setTextColor(getColorForStar(stars[7]));
            body9.setTextColor(getColorForStar(stars[8]));
        }

        // change star name, numbers, etc
        TextView nature1 = getNatureView(1);
        TextView nature2 = getNatureView(2);
        TextView nature3 = getNatureView(3);
        TextView nature4 = getNatureView(4);
        TextView nature5 = getNatureView(5);
        TextView nature6 = getNatureView(6);
        TextView nature7 = getNatureView(7);
        TextView nature8 = getNatureView(8);
        TextView nature9 = getNatureView(9);

        // Nature text and colour are filled only outside Japanese mode, yet the block below hides
        // all nine nature views in both modes.
        if (!Settings.isJapanese) {
            nature1.setText(getNatureStringId(stars[0]));
            nature2.setText(getNatureStringId(stars[1]));
            nature3.setText(getNatureStringId(stars[2]));
            nature4.setText(getNatureStringId(stars[3]));
            nature5.setText(getNatureStringId(stars[4]));
            nature6.setText(getNatureStringId(stars[5]));
            nature7.setText(getNatureStringId(stars[6]));
            nature8.setText(getNatureStringId(stars[7]));
            nature9.setText(getNatureStringId(stars[8]));

            nature1.setTextColor(getNatureColor(stars[0]));
            nature2.setTextColor(getNatureColor(stars[1]));
            nature3.setTextColor(getNatureColor(stars[2]));
            nature4.setTextColor(getNatureColor(stars[3]));
            nature5.setTextColor(getNatureColor(stars[4]));
            nature6.setTextColor(getNatureColor(stars[5]));
            nature7.setTextColor(getNatureColor(stars[6]));
            nature8.setTextColor(getNatureColor(stars[7]));
            nature9.setTextColor(getNatureColor(stars[8]));
        }

        nature1.setVisibility(View.GONE);
        nature2.setVisibility(View.GONE);
        nature3.setVisibility(View.GONE);
        nature4.setVisibility(View.GONE);
        nature5.setVisibility(View.GONE);
        nature6.setVisibility(View.GONE);
        nature7.setVisibility(View.GONE);
        nature8.setVisibility(View.GONE);
        nature9.setVisibility(View.GONE);
    }

    /**
     * Gives each cell a minimum width of one third of the screen width, and only on non-tablet
     * devices in portrait; landscape and tablets keep the layout's own widths. Thirty pixels come
     * off the screen width before conversion, and the converted figure divided by three is what
     * setMinimumWidth receives. For example, if pxToDp returns 360, each cell gets 120.
     */
    public final void adjustMinWidths() {
        float screenWidthDp = CalendarUtils.pxToDp(this, CalendarUtils.getScreenWidth(this) - 30);

        if (CalendarUtils.isPortrait(this) && !CalendarUtils.isTablet(this)) {

            float widthDivider = 3f;

            int width = (int) (screenWidthDp / widthDivider);

            RelativeLayout sq1 = getSquareLayout(1);
            RelativeLayout sq2 = getSquareLayout(2);
            RelativeLayout sq3 = getSquareLayout(3);
            RelativeLayout sq4 = getSquareLayout(4);
            RelativeLayout sq5 = getSquareLayout(5);
            RelativeLayout sq6 = getSquareLayout(6);
            RelativeLayout sq7 = getSquareLayout(7);
            RelativeLayout sq8 = getSquareLayout(8);
            RelativeLayout sq9 = getSquareLayout(9);

            sq1.setMinimumWidth(width);
            sq2.setMinimumWidth(width);
            sq3.setMinimumWidth(width);
            sq4.setMinimumWidth(width);
            sq5.setMinimumWidth(width);
            sq6.setMinimumWidth(width);
            sq7.setMinimumWidth(width);
            sq8.setMinimumWidth(width);
            sq9.setMinimumWidth(width);
        }
    }

    /**
     * Formats a starGrid row as three comma-separated lines of three, in square order 1 to 3, 4 to
     * 6 and 7 to 9. The argument is reduced modulo 9 again, so callers may pass the raw number.
     */
    public final String buildSquareString(int jiNum) {
        StringBuffer sb = new StringBuffer();

        int[] stars = starGrid[jiNum % 9];

        sb.append(stars[0] + ", " + stars[1] + ", " + stars[2]);
        sb.append("\n");

        sb.append(stars[3] + ", " + stars[4] + ", " + stars[5]);
        sb.append("\n");

        sb.append(stars[6] + ", " + stars[7] + ", " + stars[8]);
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Looks up the short star name for a month cell. row and index address monthGrid directly, so
     * row must be 0 to 2 and index 0 to 11.
     */
    public final String getShortName(int row, int index) {
        return getString(getStringId("sq_short_name" + monthGrid[row][index]));
    }

    /**
     * Same lookup as getShortName, for the sq_short_symbol resource of the month's star.
     */
    public final String getShortSymbol(int row, int index) {
        return getString(getStringId("sq_short_symbol" + monthGrid[row][index]));
    }

    /**
     * Month-cell accessors use the same two-step lookup as the grid cells; ids 0 and -1 address
     * the two header cells.
     */
    public final TextView getMonthPunView(int id) {
        int squareId = getMonthLayoutId(id);

        View layout = this.findViewById(squareId);
        return (TextView) layout.findViewById(R.id.tvMonthCenterPunNum);
    }

    public final TextView getMonthNameView(int id) {
        int squareId = getMonthLayoutId(id);

        View layout = this.findViewById(squareId);
        return (TextView) layout.findViewById(R.id.tvMonthName);
    }

    public final TextView getMonthNatureView(int id) {
        int squareId = getMonthLayoutId(id);

        View layout = this.findViewById(squareId);
        return (TextView) layout.findViewById(R.id.tvMonthCenterNature);
    }

    public final ImageView getMonthNatureImage(int id) {
        int layoutId = getMonthLayoutId(id);

        View layout = this.findViewById(layoutId);
        return (ImageView) layout.findViewById(R.id.ivMonthCenterNature);
    }

    /**
     * Enables the Up arrow, which onOptionsItemSelected turns into finish(), and sets a
     * provisional title that updateYearViews replaces.
     */
    public final void prepareActionBar() {
        ActionBar bar = getSupportActionBar();

        if (bar != null) {
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            CalendarUtils.styleActionBar(bar);
        }

        if (Settings.isJapanese) {
            setTitle(getString(R.string.good_bad_direction_year));
        } else {
            setTitle(getString(R.string.good_bad_direction_year));
        }
    }

    /**
     * Resolves a colour stored as a string resource by name. Any failure, whether a missing
     * resource (id 0) or an unparsable value, is printed and mapped to black.
     */
    public final int getColorByName(String name) {
        try {
            String sColor = getString(getResources().getIdentifier(name, "string", getPackageName()));
            return Color.parseColor(sColor);
        } catch (Exception e) {
            e.printStackTrace();
            return Color.BLACK;
        }
    }

    /**
     * Rebuilds the whole screen for this.year in a fixed order. Titles and info lines come first,
     * then clearAll, then buildYearInfo lays out the grid and sets the star fields, and only then
     * do the language-specific tables read those fields. changeAppearance calls it once, and the
     * spinner listener calls it again after each change of year.
     */
    public final void updateYearViews() {
        if (Settings.isJapanese) {
            String title = getString(R.string.good_bad_direction_year);
            setTitle(title);
        } else {
            // For example, 2024 followed by the short year unit, a space and the title string.
            String title = year + getString(R.string.year_unit_short) + " " + getString(R.string.good_bad_direction_year);

            setTitle(title);
        }

        // Region hints come from both the country code and the default time zone, so either one
        // alone switches the wording; Settings.calendarType 1 or 2 forces the same effect.
        String country = CalendarUtils.getCountryCode(context);
        final boolean useBlindLonghoursHint = country.equals("HK");
        String timezoneId = LunarDate.getTimezoneId();
        boolean useBlindLonghoursHint2 = timezoneId.contains("Hongkong");
        final boolean useBlindHint = country.equals("TW");
        final boolean useBlindHint2 = timezoneId.contains("Taipei");

        // Display year info
        Calendar calCheckDate = Calendar.getInstance();
        calCheckDate.set(Calendar.YEAR, this.year); //Calendar.YEAR
        calCheckDate.set(Calendar.MONTH, 6); //Calendar.MONTH  //6 means July
        calCheckDate.set(Calendar.DATE, 1); //Calendar.DATE

        // LunarDate is built from 1 July, a date inside the lunar year that begins early in the
        // same Gregorian year, since the lunar new year falls in January or February. The time of
        // day keeps the current clock value.
        LunarDate ld = new LunarDate(calCheckDate);

        GanZhiYear yearGanZhi = GanZhiUtils.getYearInfo(context, ld.lunarYear);

        String chi = getString(R.string.year_unit_short);
        String singleSpringNameKey = getString(R.string.single_spring_year);
        String doubleSpringNameKey = getString(R.string.double_spring_year);
        String blindSpringNameKey = getString(R.string.blind_spring_year);
        String springEventName = "";

        // A Hong Kong country code, a Hongkong time zone or calendar type 1 swaps in the
        // alternative wording for the blind-spring label.
        if (useBlindLonghoursHint || useBlindLonghoursHint2 || Settings.calendarType == 1) {
            blindSpringNameKey = getString(R.string.blind_spring_year_hk);
        }

        String useBlindHint_TW_name = "";

        // A Taiwan country code, a Taipei time zone or calendar type 2 adds a third HTML line with
        // the Taiwan-era year text.
        if (useBlindHint || useBlindHint2 || Settings.calendarType == 2) {
            useBlindHint_TW_name = "<BR>" + getString(R.string.tw_calendar_name) + " : " + CalendarUtils.getTaiwanYearText(year, context);
        }

        // Group A years hold two 立春 (double spring), group B one and group C none (blind); a
        // year in no group leaves out the spring line.
        boolean isBlindSpring = HolidayYearTable.isGroupCYear(year);
        boolean isSingleSpring = HolidayYearTable.isGroupBYear(year);
        boolean isDoubleSpring = HolidayYearTable.isGroupAYear(year);

        // The groups are checked C, then B, then A, so a year listed in more than one group takes
        // the first match.
        if (isBlindSpring) {
            springEventName = blindSpringNameKey;
        } else if (isSingleSpring) {
            springEventName = singleSpringNameKey;
        } else if (isDoubleSpring) {
            springEventName = doubleSpringNameKey;
        } else {
            springEventName = "";
        }

        String line1 = getString(R.string.western_calendar);
        String line2 = getString(R.string.lunar_calendar);
        String line3 = " (" + getString(R.string.leap_year) + ")";
        String line4 = getString(R.string.leap_month);
        String line5 = getString(R.string.animal);
        String springName = getString(R.string.spring_name);
        String line6 = getString(R.string.double_spring_and_leap);

        // Leap month number for the year, or 0 when there is none; only the number goes into the
        // leap_month format string.
        int leapMonth = ld.getLeapMonth(this.year);

        String suffix = "";

        // Gregorian leap test on the chosen year. For example, 2024 has 366 days and gets the
        // leap-year suffix, while 2023 does not.
        if (calCheckDate.getActualMaximum(Calendar.DAY_OF_YEAR) == 366) {// leap year
            suffix = line3;
        } else {
            suffix = "";
        }

        String suffixLeapMonth = "";

        if (leapMonth == 0) {
            suffixLeapMonth = "";
        } else {
            String text1 = getString(R.string.leap_month, leapMonth);
            suffixLeapMonth = " (" + text1 + ")";
        }

        // HTML with <BR> line breaks, rendered through Html.fromHtml. The leap-year suffix goes on
        // the Western line and the leap-month suffix on the lunar line.
        String infoBlob = line1 + " :  " + year + chi + " " + suffix + "<BR>" +
                line2 + " :  " + yearGanZhi.stem + yearGanZhi.branch + chi + " " + suffixLeapMonth;

        if (!useBlindHint_TW_name.equals("")) {
            infoBlob += useBlindHint_TW_name;
        }

        // The spring line is left out when the year is in none of the three groups.
        String infoBlob2 = line5 + " :  " + yearGanZhi.animal + "<BR>";

        if (!springEventName.equals("")) {
            infoBlob2 += springName + " :  " + springEventName;
        }

        basicInfo1.setText(Html.fromHtml(infoBlob));
        basicInfo2.setText(Html.fromHtml(infoBlob2));

        // Japanese mode prefixes the year number. Otherwise the stem-branch is followed by the
        // game name and both row titles are set.
        if (Settings.isJapanese) {
            String title = " - " + yearGanZhi.stem + yearGanZhi.branch + getString(R.string.year_unit_short);
            String fullTitle = year + title;
            diagramTitle.setText(fullTitle);
        } else {
            String title = yearGanZhi.stem + yearGanZhi.branch + getString(R.string.year_unit_short);
            String fullTitle = title + getString(R.string.sq_game_name);

            diagramTitle.setText(fullTitle);

            titleRow1.setText(getString(R.string.main_direction));
            titleRow2.setText(getString(R.string.fan_taisai));
        }

        // Order matters here. clearAll wipes the cells, and buildYearInfo refills them and sets
        // the star fields. fillTextBlocks, fillAgeTable and fillJapaneseSummary then read those
        // fields and append into the freshly cleared views. The string buildYearInfo returns is
        // discarded.
        clearAll();
        buildYearInfo(this.year);

        // Chinese mode gets both direction tables and the age list. Japanese mode only marks the
        // grid and blanks tableText1, and other languages just blank tableText1.
        if (Settings.isChinese) {
            fillTextBlocks();
            fillAgeTable();
        } else if (Settings.isJapanese) {
            fillJapaneseSummary();
        } else {
            tableText1.setText("");
        }

        // The month row exists only in Chinese mode; elsewhere its container is hidden, so month
        // cells from an earlier year never show.
        if (Settings.isChinese) {
            findViewById(R.id.cnMonthLayout).setVisibility(View.VISIBLE);
            buildMonthLine(year);
        } else {
            findViewById(R.id.cnMonthLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Sorts the lunar year's branch into one of three groups of four and fills the month row from
     * the matching monthGrid row: the first group uses row 0, the second row 1 and the third row
     * 2. It returns the row as space-separated numbers, or an empty string when the branch matches
     * no group, in which case the month cells are left as they were. updateYearViews ignores the
     * return value.
     */
    public final String buildMonthLine(int year) {
        // CalendarNow.with builds a calendar in July of the year, and the day is then set to 1,
        // matching the date used in updateYearViews.
        final Calendar calTmp = com.google.code.yadview.CalendarNow.with(Calendar.YEAR, year, Calendar.MONTH, 6);
        calTmp.set(Calendar.DATE, 1); //Calendar.DATE

        LunarDate ld = new LunarDate(calTmp);
        GanZhiYear yearGanZhi = GanZhiUtils.getYearInfo(context, ld.lunarYear);

        boolean is3Spring = false;
        boolean is6Spring = false;
        boolean is9Spring = false;

        String note = yearGanZhi.branch;

        // The first group is exactly the four branches that getBranchSlot places alone on squares
        // 2, 4, 6 and 8; the other eight split into the second and third groups.
        if (note.contains("子") || note.contains("午") || note.contains("卯") || note.contains("酉")) {
            is3Spring = true;
        } else if (note.contains("辰") || note.contains("戌") || note.contains("丑") || note.contains("未")) {
            is9Spring = true;
        } else if (note.contains("寅") || note.contains("申") || note.contains("巳") || note.contains("亥")) {
            is6Spring = true;
        }

        String extra = "";

        if (is3Spring || is9Spring || is6Spring) {
            if (is3Spring) {
                fillMonthRow(0);
                extra = buildMonthDesc(0);
            } else if (is9Spring) {
                fillMonthRow(1);
                extra = buildMonthDesc(1);
            } else if (is6Spring) {
                fillMonthRow(2);
                extra = buildMonthDesc(2);
            }

            return extra;
        } else {
            return "";
        }
    }

    /**
     * Writes one monthGrid row into the twelve month cells, with labels in the two header cells;
     * row must be 0 to 2. Each month shows its star's short name and an icon. Stars 1, 4, 6, 8 and
     * 9 get the good icon, 2 and 5 the very-bad icon tinted red-orange, and 3 and 7 the bad icon
     * tinted black. Every month's nature text view is hidden, so only the icon shows the rating.
     */
    public final void fillMonthRow(int row) {
        // header cells
        {
            TextView month0 = getMonthNameView(0);
            TextView month0Pun = getMonthPunView(0);
            TextView month0Nature = getMonthNatureView(0);
            ImageView month0Img = getMonthNatureImage(0);
            month0Img.setVisibility(View.GONE);
            month0.setText(getString(R.string.lunar_month));
            month0Pun.setText(getString(R.string.sq_direction5));
            month0Nature.setText(getString(R.string.sq_nature));
            month0Pun.setTypeface(month0Pun.getTypeface(), Typeface.BOLD);
            month0Nature.setTypeface(month0Nature.getTypeface(), Typeface.BOLD);

            // The second header cell gets the same labels as the first and is then hidden
            // completely. Its bold typeface is derived from the first header's views.
            TextView month00 = getMonthNameView(-1);
            TextView month00Pun = getMonthPunView(-1);
            TextView month00Nature = getMonthNatureView(-1);
            ImageView month00Img = getMonthNatureImage(-1);
            month00Img.setVisibility(View.GONE);
            month00.setText(getString(R.string.lunar_month));
            month00Pun.setText(getString(R.string.sq_direction5));
            month00Nature.setText(getString(R.string.sq_nature));
            month00Pun.setTypeface(month0Pun.getTypeface(), Typeface.BOLD);
            month00Nature.setTypeface(month0Nature.getTypeface(), Typeface.BOLD);

            month00.setVisibility(View.GONE);
            month00Pun.setVisibility(View.GONE);
            month00Nature.setVisibility(View.GONE);
            month00Img.setVisibility(View.GONE);
        }

        int[] months = monthGrid[row];

        for (int i = 0; i != months.length; ++i) {

            TextView monthPun = getMonthPunView(i + 1);
            TextView monthName = getMonthNameView(i + 1);
            TextView monthNature = getMonthNatureView(i + 1);
            ImageView monthNatureImg = getMonthNatureImage(i + 1);

            String shortName = getShortName(row, i);

            // The first month uses a fixed first-month character plus the month unit; the others
            // use their number, so index 4 becomes 5 plus the unit.
            if (i == 0) {
                monthName.setText("正" + getString(R.string.month_unit_short)); //月
            } else {
                monthName.setText("" + (i + 1) + getString(R.string.month_unit_short)); //月
            }

            monthPun.setText(shortName);

            monthNature.setVisibility(View.GONE);

            // Row 0 index 0 is star 8, so the first month gets the good icon. Index 6 is star 2,
            // so the seventh month gets the tinted very-bad icon.
            if (months[i] == 1 || months[i] == 4 || months[i] == 6 || months[i] == 8 || months[i] == 9) {
                monthNatureImg.setImageResource(R.drawable.ic_sq_nature_good);
            } else {
                if (months[i] == 5 || months[i] == 2) {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_sq_nature_very_bad);
                    // SRC_ATOP paints the given colour over the drawable's opaque pixels only,
                    // keeping its shape.
                    drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ff2200"), PorterDuff.Mode.SRC_ATOP));
                    monthNatureImg.setImageDrawable(drawable);
                } else {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_sq_nature_bad);
                    drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP));
                    monthNatureImg.setImageDrawable(drawable);
                }
            }
        }

    }

    /**
     * Puts a year picker in the action bar as a custom view; with no action bar nothing is built
     * and the year cannot be changed on screen. The list spans ten years either side of this.year
     * at setup time and is not rebuilt when the user picks another year.
     */
    public final void setupYearSpinner() {
        ActionBar bar = getSupportActionBar();

        if (bar != null) {
            bar.setDisplayShowCustomEnabled(true);

            yearOptions = new ArrayList<>();
            // 產生 year 選項
            int startYear = year - 10;
            // For 2024 the loop adds 2014 through 2034, 21 entries, and the current year ends at
            // index 10. The loop stops when y reaches year + 11.
            int index = 0;
            int lastYearPlus = year + 11;
            int currentYear = year;

            for (int y = startYear; y != lastYearPlus; ++y) {
                int lastIndex = y - startYear;
                if (currentYear == y) {
                    index = lastIndex;
                }
                yearOptions.add(String.valueOf(y));
            }

            // 建立 ArrayAdapter 並設定下拉樣式
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(getSupportActionBar().getThemedContext(), R.layout.spinner_dropdown_year_item, yearOptions);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_year_item);

            // The spinner uses the action bar's themed context, so its text matches the bar's
            // styling.
            yearSpinner = new Spinner(getSupportActionBar().getThemedContext());
            yearSpinner.setAdapter(adapter);

            // 設定預設選中的年份
            yearSpinner.setSelection(index);

            // 設定 Spinner 選中監聽器
            yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                      @Override
                                                      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                          // position indexes yearOptions directly because the
                                                          // adapter wraps that same list.
                                                          String selectedYear = yearOptions.get(position);

                                                          // Only a real change of year triggers a rebuild. The
                                                          // selection callback fired for the preselected year
                                                          // therefore does nothing.
                                                          if (!String.valueOf(year).equals(selectedYear)) {
                                                              year = Integer.parseInt(selectedYear);
                                                              updateYearViews();

                                                              // A 50 ms delay lets the rebuilt content lay out
                                                              // before scrolling. The target is the scroll view's
                                                              // own top offset within its parent.
                                                              scrollView = findViewById(R.id.scrollView);

                                                              if (scrollView != null) {
                                                                  scrollView.postDelayed(new Runnable() {
                                                                                             @Override
                                                                                             public void run() {
                                                                                                 scrollView.scrollTo(0, scrollView.getTop());
                                                                                             }
                                                                                         },
                                                                          50);
                                                              }
                                                          }
                                                      }

                                                      @Override
                                                      public void onNothingSelected(AdapterView<?> parent) {
                                                          // 不選擇任何選項時的處理
                                                      }
                                                  }
            );

            // Gravity.RIGHT places the spinner at the right end of the action bar.
            bar.setCustomView(yearSpinner, new ActionBar.LayoutParams(Gravity.RIGHT));
        }
    }

    @Override
    public void onResume() {
        // Closes the screen whenever it resumes while the Chinese setting is off, including the
        // first resume after onCreate.
        super.onResume();

        if (!Settings.isChinese) {
            finish();
        }
    }

    /**
     * Row 0 gives "8 7 6 5 4 3 2 1 9 8 7 6 " with a trailing space, then the final newline.
     */
    public final String buildMonthDesc(int row) {
        StringBuffer sbd = new StringBuffer();
        int[] months = monthGrid[row];

        for (int i = 0; i != months.length; ++i) {
            sbd.append(months[i]);
            sbd.append(" ");
        }

        return sbd.append("\n").toString();
    }

    /**
     * Builds an HTML list of years that share this year's zodiac, stepping back 12 years at a time
     * with the age at each. When an animal name is found, it adds a second list offset by six
     * years; the result goes to tableText3. The date is fixed at midnight on 1 July, a day inside
     * the lunar year.
     */
    public final void fillAgeTable() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year); //Calendar.YEAR
        cal.set(Calendar.MONTH, 6); //Calendar.MONTH  //6 means July
        cal.set(Calendar.DATE, 1); //Calendar.DATE
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);


        YearInfo yearObj = new YearInfo();
        yearObj.year = year;
        NamedCounter zodiacObj = AlmanacCalculator.getZodiac(cal);
        yearObj.zodiac = CalendarUtils.localizeText(context, zodiacObj.label);

        StringBuffer venusInSunBeamYear = new StringBuffer();

        String shortYearName = getString(R.string.year_unit_short);

        String animalName = "";

        // animalNames is indexed by zodiacObj.count. A null row leaves animalName empty, which
        // later drops the second list.
        if (ZodiacTable.animalNames[zodiacObj.count] != null) { // the entry may be missing
            animalName = CalendarUtils.localizeText(context, ZodiacTable.animalNames[zodiacObj.count][1]);
        }

        String line1 = "<b><font color=#78909C>" + getString(R.string.belong_to_year) + yearObj.zodiac + " " + getString(R.string.fan_taisai_name1) + "</font> </b><BR><BR>";

        // years of the same animal, going back up to 100 years
        int fromYear = year - 100;
        int itemCount = 0;

        // For 2024 the entries run 2024 (age 0), 2012 (12), and so on down to 1928 (96): nine
        // entries, three per line. The next step, 1916, is below year - 100 and ends the loop, so
        // the age-100 break is not reached in this list.
        for (int j = year; j >= fromYear; ) {
            int sunBeamAge = year - j;

            String sunBeamAgeTxt = String.valueOf(sunBeamAge);

            // Ages below 10 get a leading non-breaking space so that single digits line up with
            // two-digit ages.
            if (sunBeamAge < 10) {
                sunBeamAgeTxt = "&nbsp;" + sunBeamAge;
            }

            venusInSunBeamYear.append(j);
            venusInSunBeamYear.append(shortYearName);
            venusInSunBeamYear.append(" <b>");
            venusInSunBeamYear.append(sunBeamAgeTxt);
            venusInSunBeamYear.append("</b>");
            venusInSunBeamYear.append(getString(R.string.age_unit));

            itemCount++;

            // three entries per line
            if (itemCount % 3 == 0) {
                venusInSunBeamYear.append("<BR>");
            } else {
                venusInSunBeamYear.append(", ");
            }

            j -= 12;

            if (sunBeamAge >= 100) {
                break;
            }
        }

        // The ninth entry ends a line, so the text ends in <BR>. Those four characters are cut so
        // that no blank line trails.
        String venusInSunBeamYearTxt = venusInSunBeamYear.toString().trim();

        if (venusInSunBeamYearTxt.endsWith("<BR>")) {
            venusInSunBeamYearTxt = venusInSunBeamYearTxt.substring(0, venusInSunBeamYearTxt.length() - 4);
        }

        if (!animalName.equals("")) {
            String line2 = "<b><font color=#78909C>" + getString(R.string.belong_to_year) + animalName + " " + getString(R.string.fan_taisai_name2) + "</font> </b><BR><BR>";
            StringBuffer oppositeYears = new StringBuffer();

            // same list, shifted back by 6 years
            int fromYear2 = year - 106;
            int itemCount2 = 0;

            for (int j = year - 6; j >= fromYear2; ) {
                int sunBeamAge = year - j;

                String sunBeamAgeTxt = String.valueOf(sunBeamAge);

                if (sunBeamAge < 10) {
                    sunBeamAgeTxt = "&nbsp;" + sunBeamAge;
                }

                oppositeYears.append(j);
                oppositeYears.append(shortYearName);
                oppositeYears.append(" <b>");
                oppositeYears.append(sunBeamAgeTxt);
                oppositeYears.append("</b>");
                oppositeYears.append(getString(R.string.age_unit));

                itemCount2++;

                if (itemCount2 % 3 == 0) {
                    oppositeYears.append("<BR>");
                } else {
                    oppositeYears.append(", ");
                }

                j -= 12;

                if (sunBeamAge >= 100) {
                    break;
                }
            }

            String oppositeYearsTxt = oppositeYears.toString().trim();

            if (oppositeYearsTxt.endsWith("<BR>")) {
                oppositeYearsTxt = oppositeYearsTxt.substring(0, oppositeYearsTxt.length() - 4);
            }
            // Both lists are joined with a blank line between them, and the early return skips the
            // single-list output below.
            tableText3.setText(Html.fromHtml(line1 + venusInSunBeamYearTxt + "<BR><BR>" + line2 + oppositeYearsTxt));
            return;
        }

        tableText3.setText(Html.fromHtml(line1 + venusInSunBeamYearTxt));
    }

    /**
     * Japanese-mode counterpart of fillTextBlocks. It finds the square opposite the year's branch
     * square, appends the red sq_jp_special3 note to that square's description, then clears
     * tableText1. Because reverseStar maps getBranchSlot's 0 failure value to 1, an unmatched
     * branch marks square 1; square 5 is never marked.
     */
    public final void fillJapaneseSummary() {
        Calendar calCheckDate = Calendar.getInstance();
        calCheckDate.set(Calendar.YEAR, this.year); //Calendar.YEAR
        calCheckDate.set(Calendar.MONTH, 6); //Calendar.MONTH  //6 means July
        calCheckDate.set(Calendar.DATE, 1); //Calendar.DATE

        LunarDate ld = new LunarDate(calCheckDate);
        GanZhiYear yearGanZhi = GanZhiUtils.getYearInfo(context, ld.lunarYear);

        String directionName = getDirectionName(specialYearStar);

        int mainBranchSlot = getBranchSlot(yearGanZhi);
        // For example, a branch on square 8 gives 10 - 8 = 2, so desc2 gets the note.
        mainBranchSlot = reverseStar(mainBranchSlot);

        String specialDirection = getDirectionName(mainBranchSlot);

        TextView desc1 = getDescView(1);
        TextView desc2 = getDescView(2);
        TextView desc3 = getDescView(3);
        TextView desc4 = getDescView(4);
        TextView desc6 = getDescView(6);
        TextView desc7 = getDescView(7);
        TextView desc8 = getDescView(8);
        TextView desc9 = getDescView(9);

        if (mainBranchSlot == 1) {
            appendJpSpecial(desc1);
        }
        if (mainBranchSlot == 2) {
            appendJpSpecial(desc2);
        }
        if (mainBranchSlot == 3) {
            appendJpSpecial(desc3);
        }
        if (mainBranchSlot == 4) {
            appendJpSpecial(desc4);
        }
        if (mainBranchSlot == 6) {
            appendJpSpecial(desc6);
        }
        if (mainBranchSlot == 7) {
            appendJpSpecial(desc7);
        }
        if (mainBranchSlot == 8) {
            appendJpSpecial(desc8);
        }
        if (mainBranchSlot == 9) {
            appendJpSpecial(desc9);
        }

        StringBuffer sb = new StringBuffer();
        sb.append("").append(getString(R.string.sq_jp_special1)).append(" : ").append(directionName).append("\n");
        getString(R.string.sq_jp_special3);

        // Japanese mode shows no text table, so the first table is blanked.
        tableText1.setText("");
    }

    /**
     * Chinese-mode tables. It turns the star positions recorded by applyStarLayout, plus the
     * year's branch and animal, into direction names, marks the relevant squares' second
     * description lines, and writes two five-line "label : direction" lists to tableText1 and
     * tableText2. It must run after buildYearInfo for the same year; otherwise the star fields
     * describe the previous year or are still -1, which getDirectionName turns into empty strings.
     */
    public final void fillTextBlocks() {
        // Display year info
        Calendar calCheckDate = Calendar.getInstance();
        calCheckDate.set(Calendar.YEAR, this.year); //Calendar.YEAR
        calCheckDate.set(Calendar.MONTH, 6); //Calendar.MONTH  //6 means July
        calCheckDate.set(Calendar.DATE, 1); //Calendar.DATE

        LunarDate ld = new LunarDate(calCheckDate);
        GanZhiYear yearGanZhi = GanZhiUtils.getYearInfo(context, ld.lunarYear);

        String specialYearPlace = yearGanZhi.animal;
        String specialDirection = "";

        // Animal names are compared in both character forms, which is why some entries repeat.
        // Three animals map to each of squares 2, 8, 6 and 4, each with a fixed three-direction
        // text. An animal in no list leaves specialSlot at its earlier value (-1 at first) and
        // specialDirection empty.
        if (specialYearPlace.equals("猴") || specialYearPlace.equals("鼠") || specialYearPlace.equals("龍") ||
                specialYearPlace.equals("猴") || specialYearPlace.equals("鼠") || specialYearPlace.equals("龙")) {
            this.specialSlot = 2;
            specialDirection = "東南 正南 西南";
        }

        if (specialYearPlace.equals("虎") || specialYearPlace.equals("馬") || specialYearPlace.equals("狗") ||
                specialYearPlace.equals("虎") || specialYearPlace.equals("马") || specialYearPlace.equals("狗")) {
            this.specialSlot = 8;
            specialDirection = "東北 正北 西北";
        }

        if (specialYearPlace.equals("豬") || specialYearPlace.equals("兔") || specialYearPlace.equals("羊") ||
                specialYearPlace.equals("猪") || specialYearPlace.equals("兔") || specialYearPlace.equals("羊")) {
            this.specialSlot = 6;
            specialDirection = "西南 正西 西北";
        }

        if (specialYearPlace.equals("蛇") || specialYearPlace.equals("雞") || specialYearPlace.equals("牛") ||
                specialYearPlace.equals("蛇") || specialYearPlace.equals("鸡") || specialYearPlace.equals("牛")) {
            this.specialSlot = 4;
            specialDirection = "東南 正東 東北";
        }

        // Each star field holds a square number, so these resolve to that square's direction. With
        // row 3, for example, specialYearStar is 6 and mainDirection is the sq_direction6 text.
        String mainDirection = getDirectionName(specialYearStar);
        String fan_taisai = getDirectionName(twoStar);
        String huang_fan = getDirectionName(eightStar);
        String benming = getDirectionName(sixStar);
        String taisui = getDirectionName(fourStar);
        String specialSuiHe = getDirectionName(nineStar);
        String specialSuiPo = getDirectionName(oneStar);
        // The branch square and its opposite give two more directions. If getBranchSlot returns 0,
        // benmingYearStr is empty but the opposite still resolves to square 1 through reverseStar.
        String benmingYearStr = getDirectionName(getBranchSlot(yearGanZhi));
        int mainSlot = getBranchSlot(yearGanZhi);
        String specialTaisuiStr = getDirectionName(reverseStar(mainSlot));

        TextView desc1 = getDesc2View(1);
        TextView desc2 = getDesc2View(2);
        TextView desc3 = getDesc2View(3);
        TextView desc4 = getDesc2View(4);
        TextView desc6 = getDesc2View(6);
        TextView desc7 = getDesc2View(7);
        TextView desc8 = getDesc2View(8);
        TextView desc9 = getDesc2View(9);

        // Marks the branch square with sq_cn_special2 and its opposite with sq_cn_special2b.
        // mainSlot is never 5, and 0 marks nothing.
        if (mainSlot == 1) {
            appendSpecialPair(desc1, desc9);
        }
        if (mainSlot == 2) {
            appendSpecialPair(desc2, desc8);
        }
        if (mainSlot == 3) {
            appendSpecialPair(desc3, desc7);
        }
        if (mainSlot == 4) {
            appendSpecialPair(desc4, desc6);
        }
        if (mainSlot == 6) {
            appendSpecialPair(desc6, desc4);
        }
        if (mainSlot == 7) {
            appendSpecialPair(desc7, desc3);
        }
        if (mainSlot == 8) {
            appendSpecialPair(desc8, desc2);
        }
        if (mainSlot == 9) {
            appendSpecialPair(desc9, desc1);
        }

        {
            // The square chosen by the animal lists gets the sq_cn_special1 label, joined with "、"
            // when it already carries a marker from the pair above.
            String jiesha = getString(R.string.sq_cn_special1);

            if (specialSlot == 2) {
                appendItem(desc2, jiesha);
            }
            if (specialSlot == 4) {
                appendItem(desc4, jiesha);
            }
            if (specialSlot == 6) {
                appendItem(desc6, jiesha);
            }
            if (specialSlot == 8) {
                appendItem(desc8, jiesha);
            }
        }

        {
            StringBuffer sb = new StringBuffer();

            // First list: the animal-based directions, the branch square, its opposite, star 5 and
            // star 2. Each line is label, " : ", direction, newline.
            sb.append("").append(getString(R.string.sq_cn_special1)).append(" : ").append(specialDirection).append("\n");
            sb.append(getString(R.string.sq_cn_special2)).append(" : ").append(benmingYearStr).append("\n");
            sb.append(getString(R.string.sq_cn_special2b)).append(" : ").append(specialTaisuiStr).append("\n");
            sb.append(getString(R.string.sq_cn_special3)).append(" : ").append(mainDirection).append("\n");
            sb.append(getString(R.string.sq_cn_special4)).append(" : ").append(fan_taisai).append("\n");

            tableText1.setText(sb.toString());
        }

        {
            StringBuffer sb = new StringBuffer();

            // Second list: the squares of stars 9, 1, 8, 6 and 4, in that order.
            sb.append("").append(getString(R.string.sq_cn_special7)).append(" : ").append(specialSuiHe).append("\n");
            sb.append(getString(R.string.sq_cn_special8)).append(" : ").append(specialSuiPo).append("\n");
            sb.append(getString(R.string.sq_cn_special6)).append(" : ").append(huang_fan).append("\n");
            sb.append(getString(R.string.sq_cn_special6b)).append(" : ").append(benming).append("\n");
            sb.append(getString(R.string.sq_cn_special5)).append(" : ").append(taisui).append("\n");

            tableText2.setText(sb.toString());
        }
    }

    /**
     * Replaces the default current year with the "year" extra when present. It must precede
     * changeAppearance, which centres the spinner on this.year.
     */
    public final void readYearFromIntent() {
        Intent intent = getIntent();

        if (intent != null) {
            this.year = intent.getIntExtra("year", this.year);
        }
    }

    /**
     * Inflates the layout, builds the spinner and binds the view fields before the first
     * updateYearViews, which writes into all of them.
     */
    private void changeAppearance() {
        setContentView(R.layout.activity_9sq_year);

        setupYearSpinner();

        diagramTitle = (TextView) findViewById(R.id.tvDiagramTitle);
        tableText1 = (TextView) findViewById(R.id.tvTable);
        tableText2 = (TextView) findViewById(R.id.tvTable2);
        tableText3 = (TextView) findViewById(R.id.tvTable3);
        tableText4 = (TextView) findViewById(R.id.tvTable4);
        titleRow1 = (TextView) findViewById(R.id.tvTitleRow1);
        titleRow2 = (TextView) findViewById(R.id.tvTitleRow2);
        basicInfo1 = (TextView) findViewById(R.id.tvBasicInfo1);
        basicInfo2 = (TextView) findViewById(R.id.tvBasicInfo2);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        monthTableLayout = (LinearLayout) findViewById(R.id.monthTableLayout);


        updateYearViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the year is read first, the tables are filled before anything lays out
        // the grid, and changeAppearance then renders. The consent banner is prepared last.
        super.onCreate(savedInstanceState);

        CalendarUtils.prepareActivity(context, this);
        ActivityHelper.apply(this);

        readYearFromIntent();
        initTables();
        prepareActionBar();
        changeAppearance();

        prepareConsentBanner(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow enabled in prepareActionBar just closes this screen; the item is still
        // passed on to the superclass.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
    /** A year with its zodiac name. */
    static class YearInfo {
        /**
         * fillAgeTable fills both fields and reads back only zodiac, for the first list's heading.
         */
        int year;
        String zodiac;
    }
}
