/*
 * Static helpers for contact avatars, comma-joined string lists, text measuring, status bar
 * colour, cursor dumps, preference loading and service and app checks. The methods share no state.
 * Only getPreferenceItemHeight and getTextViewNumLines reuse another helper here, getStringBounds,
 * to measure text with a Paint.
 */
package com.lge.smartcall.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.lge.smartcall.R;
import com.lge.smartcall.application.MainApplication;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {

    /**
     * Uses the first character of the name as the letter and picks the colour from the contact ID,
     * so one ID maps to one colour each time. An empty name throws
     * StringIndexOutOfBoundsException.
     */
    public static TextDrawable getRandomContactImage(String contactName, long contactID){

        String myLetter = String.valueOf(contactName.charAt(0));
        ColorGenerator generator = ColorGenerator.MATERIAL;
        return TextDrawable.builder().buildRound(myLetter, generator.getColor(contactID));
    }

    /**
     * Same letter avatar, but with a random colour, so repeated calls for one name may differ.
     */
    public static TextDrawable getRandomContactImage(String contactName){

        String myLetter = String.valueOf(contactName.charAt(0));
        ColorGenerator generator = ColorGenerator.MATERIAL;
        return TextDrawable.builder().buildRound(myLetter, generator.getRandomColor());
    }

    public static int getRandomContactImage(long contactID){
        int drawable;

        // The cast applies before the modulo, so the ID is cut to an int first. Remainder 1 and
        // any negative remainder fall to the default picture. For example, ID 7 gives 1 (default)
        // and ID 12 gives 0 (picture6).
        switch ((int)contactID % 6){
            case 2:
                drawable = R.drawable.ic_contact_picture2_holo_light;
                break;
            case 3:
                drawable = R.drawable.ic_contact_picture3_holo_light;
                break;

            case 4:
                drawable = R.drawable.ic_contact_picture4_holo_light;
                break;
            case 5:
                drawable = R.drawable.ic_contact_picture5_holo_light;
                break;
            case 0:
                drawable = R.drawable.ic_contact_picture6_holo_light;
                break;
            default:
                drawable = R.drawable.ic_contact_picture_holo_light;
        }

        return drawable;
    }

    /**
     * Joins the items with commas and no spaces, with no comma after the last one; an empty list
     * gives "". An item that itself holds a comma will split apart in stringToStringArray.
     */
    public static String stringArrayToString(List<String> array){
        StringBuilder builder = new StringBuilder();

        for( int i = 0 ; i < array.size(); i++) {
            builder.append(array.get(i));
            if( i != array.size() -1) {
                builder.append(',');
            }
        }

        return builder.toString();
    }

    /**
     * The returned list is fixed-size, so add or remove throws. split drops trailing empty items,
     * and an empty input gives a list with one empty string.
     */
    public static List<String> stringToStringArray(String array){
        return Arrays.asList(array.split(","));
    }

    public static int getScreenWidth(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getSize fills in the usable width of the default display, in pixels.
        display.getSize(size);

        return size.x;
    }

    public static Rect getStringBounds(Paint p, String text){
        Rect bounds = new Rect();
        p.getTextBounds(text, 0, text.length(), bounds);

        return bounds;
    }

    public static int getPreferenceItemHeight(Paint titleTV, int titleLineCount, Paint summaryTV, int summaryLineCount){
        // Uses the height of a single "M" as the line height for each Paint and multiplies it by
        // the line count. Line spacing and padding are not included.
        int titleViewHeight = getStringBounds(titleTV, "M").height() * titleLineCount;
        int summaryViewHeight = getStringBounds(summaryTV, "M").height() * summaryLineCount;

        return titleViewHeight + summaryViewHeight;
    }

    @SuppressLint({"NewApi", "ResourceAsColor"})
    public static void setStatusBarColor(Window window) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // From Lollipop on, the window must draw the system bar backgrounds, or
                // setStatusBarColor has no visible effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(MainApplication.getInstance().getApplicationContext(), R.color.action_bar_bg_color));
            } else {
                // Older platforms: set the vendor-specific hidden field via reflection
                WindowManager.LayoutParams mWindowAttributes = window.getAttributes();
                mWindowAttributes.describeContents();
                // If this field does not exist on the platform, NoSuchFieldException goes to the
                // catch below, and the window is left unchanged.
                Field field = mWindowAttributes.getClass().getDeclaredField("statusBarBackgroundRes");
                field.setAccessible(true);
                field.set(mWindowAttributes, R.color.action_bar_bg_color);
                window.setAttributes(mWindowAttributes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Counts lines by greedy word wrap. Words are added to the current line until its measured
     * width exceeds availableWidth; then a new line starts with that word. For example, with "a b
     * c", where "a b" fits but "a b c" does not, the result is 2.
     */
    public  static int getTextViewNumLines(Paint tvPaint, String text, int availableWidth){
        int numLines = 1;

        String[] words = text.split(" ");
        String currentLine = "";

        for(String w : words){

            if (currentLine.equals("")){
                currentLine = w;
            }
            else{
                currentLine  += " " + w;
            }

            if (Utils.getStringBounds(tvPaint, currentLine).width() > availableWidth){
                numLines++;
                currentLine = w;
            }
        }

        return  numLines;
    }

    public static void showCallInfoToast(Context context, String activeSIMBuyer,  String contactBuyer){
        String res = context.getResources().getString(R.string.app_name);
        Toast.makeText(context, res + " " +  activeSIMBuyer + " -> " + contactBuyer, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns a new array one longer than the input. The caller must use the result, because the
     * passed array is not grown. Arrays.copyOf keeps the element type of the array.
     */
    public static <T> T[] append(T[] arr, T element) {
        final int N = arr.length;
        arr = Arrays.copyOf(arr, N + 1);
        arr[N] = element;
        return arr;
    }

    public static void cursorDump(Cursor c){
        BufferedWriter out = null;
        try{

            int size = 0;

            // Values are gathered per column first, so every column width is known before any line
            // is written.
            Map<String, List<String>> columnValues = new HashMap<String, List<String>>();

            String[] columns = c.getColumnNames();

            int[] colSize = new int[columns.length];

            for(int i=0; i<columns.length; i++)
            {
                colSize[i] = columns[i].length();
                columnValues.put(columns[i], new ArrayList<String>());
            }

            // Output goes to a fixed file name in the public Downloads directory; an existing file
            // there is overwritten.
            FileWriter fileWriter = new FileWriter(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+"/tsxt2.txt");
            out = new BufferedWriter(fileWriter);



            c.moveToFirst();
            while(!c.isAfterLast())
            {
                for(int i=0; i<columns.length; i++)
                {
                    // Each column width is the largest of the header length, each value's length
                    // plus one, and 4 for a null value.
                    colSize[i] = Math.max(colSize[i], c.getString(i)==null?4:c.getString(i).length()+1);
                    columnValues.get(columns[i]).add(c.getString(i));
                }
                size++;
                c.moveToNext();
            }
            out.write("|");
            for(int i=0; i<columns.length; i++)
            {
                // "%Ns" pads on the left, so each cell, with its trailing "|", is right-aligned to
                // the column width.
                out.write(String.format("%"+colSize[i]+"s", columns[i]+"|"));
            }
            out.write("\n");

            for(int row=0; row<size; row++)
            {
                out.write("|");
                for(int i=0; i<columns.length; i++)
                {
                    out.write(String.format("%"+colSize[i]+"s", columnValues.get(columns[i]).get(row)+"|"));
                }
                out.write("\n");
            }


            out.close();


        }catch (Exception e){
            e.printStackTrace();
            try { if (out != null) out.close(); } catch (Exception closeFailed) { }
        }

    }

    public static long[] longListToLongArray(List<Long> l){
        long[] longArray = new long[l.size()];
        for(int i=0;i<l.size();i++){
            // Unboxing a null element throws NullPointerException.
            longArray[i]= l.get(i);
        }

        return longArray;
    }

    public static List<Long> longArrayToLongList(long[] l){
        List<Long> longList = new ArrayList<Long>();
        for(int i=0;i<l.length;i++){
            longList.add(l[i]);
        }

        return longList;
    }

    public static List<String> loadConditionsArray(Context ctx) {

        // The list is stored as a count key plus one key per index, 0 to size-1. An index key that
        // is missing adds null to the result.
        SharedPreferences prefs = ctx.getSharedPreferences("join_condition_preferences", Context.MODE_PRIVATE);
        int size = prefs.getInt("join_condition_preferences_size", 0);
        List<String> conditionPreferences = new ArrayList<String>();

        for (int i = 0; i < size; i++) {
            conditionPreferences.add(prefs.getString("join_condition_preferences_" + i, null));
        }

        return conditionPreferences;
    }

    // 백그라운드에서 서비스가 실행되고 있는지 여부를 확인
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Compares fully qualified class names of the running services and returns on the
            // first match.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // An odd flags value means the lowest bit (system app) is set
    public static boolean isApplicationPreInstalled(ApplicationInfo applicationInfo){
        if(applicationInfo!=null) {
            // The flags are printed in decimal and parsed back as hex. Both bases are even, so the
            // last digit, and with it whether the number is odd, stays the same. For example,
            // flags 129 gives 0x129 = 297, which is odd, so the result is true.
            Long allTheFlagsInHex = Long.valueOf(String.valueOf(applicationInfo.flags), 16);
            if (allTheFlagsInHex % 2 != 0) {
                return true;
            }
        }
        return false;
    }
}
