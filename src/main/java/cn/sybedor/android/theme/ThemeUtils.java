/*
 * Loads theme image files from disk into Android drawables and keeps a once-a-day theme refresh
 * marker. loadBitmapFile passes the file to decodeNinePatch, which calls buildNinePatchChunk to
 * turn the black marker pixels on the bitmap's outer 1px border into a nine-patch chunk, with
 * fillPatchPadding adding the padding. When Android accepts that chunk, the border is cropped off
 * and the chunk is attached to the bitmap. createThemeDrawable wraps the result as a
 * NinePatchDrawable, using readPadding to read the padding back, or as a plain BitmapDrawable.
 * markThemeUpdated and isThemeOutdated share a date string in the default shared preferences.
 */
package cn.sybedor.android.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.sybedor.android.utils.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ThemeUtils {

    /**
     * Returns the result of Date.compareTo for both strings parsed with format. It returns 0 for
     * equal dates and also when either string is null or fails to parse, so a caller cannot tell
     * these cases apart.
     */
    public static int compareDate(String a, String b, String format) {
        SimpleDateFormat sFormatter = new SimpleDateFormat(format, Locale.CHINA);
        int re = 0;
        if (a != null && b != null) {
            try {
                Date date1 = sFormatter.parse(a);
                Date date2 = sFormatter.parse(b);
                re = date1.compareTo(date2);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return re;
    }
    
    // Reads a little-endian int from the chunk.
    private static int readInt(byte[] chunk, int index) {
        return ((chunk[index + 0] & 0xff) << 0) |
               ((chunk[index + 1] & 0xff) << 8) |
               ((chunk[index + 2] & 0xff) << 16) |
               ((chunk[index + 3] & 0xff) << 24);
    }
    
    /**
     * Fills padding, in the order left, right, top, bottom, from the four little-endian ints at
     * chunk offsets 12, 16, 20 and 24, the same offsets fillPatchPadding writes. The chunk must be
     * at least 28 bytes long.
     */
    public static void readPadding(byte[] chunk, Rect padding) {
        padding.left =   readInt(chunk, 12);
        padding.right =  readInt(chunk, 16);
        padding.top =    readInt(chunk, 20);
        padding.bottom = readInt(chunk, 24);
    }

    /**
     * A bitmap whose chunk NinePatch.isNinePatchChunk rejects is returned unchanged, border
     * included. A null decode result makes buildNinePatchChunk throw, and that exception reaches
     * the caller.
     */
    public static Bitmap decodeNinePatch(InputStream is) throws IOException,
            IllegalAccessException, NoSuchFieldException {
        Bitmap checkBitmap = BitmapFactory.decodeStream(is);

        byte[] checkChunk = buildNinePatchChunk(checkBitmap);
        if (!NinePatch.isNinePatchChunk(checkChunk)) {
            return checkBitmap;
        }

        // Strip the 1px marker border and attach the chunk to the cropped bitmap.
        Bitmap result = Bitmap.createBitmap(checkBitmap,
                1, 1,
                checkBitmap.getWidth() - 2,
                checkBitmap.getHeight() - 2 );
        // The source bitmap is recycled as soon as the cropped one exists, so checkBitmap must not
        // be touched after this line.
        checkBitmap.recycle();

        // The chunk is stored in Bitmap's private mNinePatchChunk field by reflection. On a
        // runtime whose Bitmap lacks that field, this throws NoSuchFieldException to the caller.
        Field privateChunkField = result
                .getClass().getDeclaredField("mNinePatchChunk");
        privateChunkField.setAccessible(true);
        privateChunkField.set(result, checkChunk);
        return result;
    }
    
    /**
     * Metrics of the default display, filled by initDisplayMetrics on its first call only and then
     * shared; later contexts do not refresh them.
     */
    public static DisplayMetrics displayMetrics = null;
    private static void initDisplayMetrics(Context context) {
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
            ((WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getMetrics(displayMetrics);
        }
    }
    
    /**
     * Returns null when the file cannot be loaded. A null bitmap makes setDensity throw, and that
     * exception is caught here, as is an OutOfMemoryError.
     */
    public static Drawable createThemeDrawable(Context context, String fileName) {
        Drawable drawable = null;
        try {
            Bitmap bitmap = loadBitmapFile(context, fileName);
            initDisplayMetrics(context);
            // Every loaded file gets the fixed density 160 * 3 / 2 = 240; the cached display
            // metrics are not consulted.
            bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT * 3/2);
            if (bitmap.getNinePatchChunk() == null) {
                drawable = new BitmapDrawable(bitmap);
            } else {
                Rect pad = new Rect();
                readPadding(bitmap.getNinePatchChunk(), pad);
                drawable = new NinePatchDrawable(context.getResources(), bitmap, bitmap.getNinePatchChunk(), pad, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return drawable;
    }
    
    /**
     * Formats the current time as yyyyMMdd in the default time zone, so a "day" for
     * isThemeOutdated follows the device's clock and zone.
     */
    private static String getTodayDate() {
        SimpleDateFormat sFormatter = new SimpleDateFormat("yyyyMMdd");
        Date now = new Date(System.currentTimeMillis());
        String today = sFormatter.format(now);
        return today;
    }
    
    /**
     * Creates the theme subfolder of the app's files directory if needed and returns the path with
     * a trailing separator, so a file name can be appended directly.
     */
    public static String getInternalThemeDir(Context context) {
        String dir = context.getFilesDir().getAbsolutePath()+File.separator+"theme"+File.separator;
        ensureDir(dir);
        return dir;
    }
    
    // Reads the padding markers from the bottom row and right column of the bitmap.
    private static void fillPatchPadding(Bitmap bitmap, byte[] chunk){
        // Bottom row, skipping both corner pixels: index 0 here is x = 1 in the bitmap.
        int[] ptns = new int[bitmap.getWidth() - 2];
        bitmap.getPixels(ptns, 0, ptns.length, 1, bitmap.getHeight() - 1, ptns.length, 1);
        for (int i = 0; i < ptns.length; i++) {
            // -16777216 equals 0xFF000000, the opaque-black marker buildNinePatchChunk also tests.
            // A side with no marker pixel keeps the zero left in the header.
            if (-16777216 == ptns[i]) {
                putInt(chunk, 12, i);
                break;
            }
        }
        
        for (int i = ptns.length - 1; i >= 0; i--) {
            if (-16777216 == ptns[i]) {
                // Right inset is counted back from the end: with 10 pixels and the last marker at
                // 7 this stores 2.
                putInt(chunk, 16, ptns.length - i - 1);
                break;
            }
        }
        
        // Right column, from y = 1 for height - 2 pixels; its insets go to offsets 20 and 24.
        ptns = new int[bitmap.getHeight() - 2];
        bitmap.getPixels(ptns, 0, 1, bitmap.getWidth() - 1, 1, 1, ptns.length);
        for (int i = 0; i < ptns.length; i++) {
            if (-16777216 == ptns[i]) {
                putInt(chunk, 20, i);
                break;
            }
        }
        
        for (int i = ptns.length - 1; i >= 0; i--) {
            if (-16777216 == ptns[i]) {
                putInt(chunk, 24, ptns.length - i - 1);
                break;
            }
        }
    }
    
    /**
     * Writes val as four little-endian bytes, the byte order that readInt and putInt also use.
     */
    private static void writeInt(OutputStream buf, int val)
            throws IOException {
        buf.write((val >> 0) & 0xff);
        buf.write((val >> 8) & 0xff);
        buf.write((val >> 16) & 0xff);
        buf.write((val >> 24) & 0xff);
    }
    
    /**
     * Creates missing directories, parents included. A null path is skipped and the result of
     * mkdirs is not checked.
     */
    private static void ensureDir(String dir) {
        if (dir != null) {
            File directory = new File(dir);
            if (!directory.exists() || !directory.isDirectory()) {
                directory.mkdirs();
            }
        }
    }
    
    /**
     * In-place counterpart of writeInt, used to set header fields once the chunk array exists;
     * index + 3 must be inside the array.
     */
    private static void putInt(byte[] chunk, int index, int value)
    {
        chunk[index + 0] = (byte) ((value >> 0) & 0xff);
        chunk[index + 1] = (byte) ((value >> 8) & 0xff);
        chunk[index + 2] = (byte) ((value >> 16) & 0xff);
        chunk[index + 3] = (byte) ((value >> 24) & 0xff);
    }

    /**
     * Builds the chunk in this order: a 32-byte header, the x divs from the top border, the y divs
     * from the left border, then one int per region. A div is written wherever a pixel differs
     * from the one before, starting from prevColor 0. With black as B, [0, B, B, 0, 0] writes divs
     * 1 and 3, giving xColors 3. [0, 0, B, B] writes 2 and then the end 4, giving xColors 2. The
     * bitmap needs at least 3 pixels in each direction.
     */
    public static byte[] buildNinePatchChunk(Bitmap bitmap)
            throws IOException {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        //  Fill in initial fields.
        for (int i = 0; i < 32; i++) {
            buf.write(0x00);
        }
        // Write initial divs
        int[] pixels = new int[w - 2];
        // Top border from x = 1 for width - 2 pixels, so the corner pixels never count as markers.
        bitmap.getPixels(pixels, 0, w, 1, 0, w-2, 1);
        boolean xStretchBegin = (pixels[0] == 0xFF000000);
        boolean xStretchEnd = (pixels[pixels.length-1] == 0xFF000000);
        int xDivCount = 0;
        int prevColor = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (prevColor != pixels[i]) {
                xDivCount++;
                writeInt(buf, i);
                prevColor = pixels[i];
            }
        }
        // A stretch that reaches the last pixel has no closing color change, so its end is written
        // as pixels.length.
        if(xStretchEnd) {
            xDivCount++;
            writeInt(buf, pixels.length);
        }
        // The region count is one more than the div count, less one for each edge that a stretch
        // touches.
        int xColors = xDivCount + 1;
        if(xStretchBegin) {
            xColors--;
        }
        if(xStretchEnd) {
            xColors--;
        }
        
        pixels = new int[h - 2];
        // Left border read as a column at x = 0 from y = 1, with stride 1 so the values land next
        // to each other.
        bitmap.getPixels(pixels, 0, 1, 0, 1, 1, h-2);
        boolean yStretchBegin = pixels[0] == 0xFF000000;
        boolean yStretchEnd = pixels[pixels.length-1] == 0xFF000000;
        int yDivCount = 0;
        prevColor = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (prevColor != pixels[i]) {
                yDivCount++;
                writeInt(buf, i);
                prevColor = pixels[i];
            }
        }
        
        if(yStretchEnd) {
            yDivCount++;
            writeInt(buf, pixels.length);
        }
        int yColors = yDivCount + 1;
        if(yStretchBegin) {
            yColors--;
        }
        if(yStretchEnd) {
            yColors--;
        }
        
        for (int i = 0; i < xColors * yColors; i++) {
            writeInt(buf, 0x00000001);
        }
        byte[] chunk = buf.toByteArray();
        // The counts are stored in single bytes, so a count above 255 keeps only its low 8 bits.
        chunk[0] = 0x01;
        chunk[1] = (byte) (xDivCount);
        chunk[2] = (byte) (yDivCount);
        chunk[3] = (byte) (xColors * yColors);
        // Padding is written last over the zeroed header, so sides without markers read back as 0
        // in readPadding.
        fillPatchPadding(bitmap, chunk);
        return chunk;
    }

    /**
     * Returns null when the file is missing or decoding throws. Once the stream has been opened,
     * it is closed in every case.
     */
    public static Bitmap loadBitmapFile(Context context, String fileName) {
        Bitmap bitmap = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(fileName);
            bitmap = decodeNinePatch(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
    
    /**
     * Same layout as getInternalThemeDir, but rooted at the directory that
     * StorageUtils.getStorageDir returns.
     */
    public static String getStorageThemeDir(Context context) {
        String dir = StorageUtils.getStorageDir(context).getAbsolutePath() + File.separator
                + "theme" + File.separator;
        ensureDir(dir);
        return dir;
    }
    
    /**
     * Stores today's date so that isThemeOutdated returns false for the rest of the day; commit
     * writes synchronously.
     */
    public static void markThemeUpdated(Context context) {
        String today = getTodayDate();
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString("update_theme_date", today);
        edit.commit();
    }
    
    /**
     * True when no date is stored (oldDate is null) or the stored one is not today, so it turns
     * true again each new day until markThemeUpdated runs.
     */
    public static boolean isThemeOutdated(Context context) {
        String today = getTodayDate();
        String oldDate = PreferenceManager.getDefaultSharedPreferences(context).getString("update_theme_date", null);
        return !today.equals(oldDate);
    }
}
