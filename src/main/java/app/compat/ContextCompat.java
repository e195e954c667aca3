/*
 * Static helpers that forward colour, drawable, storage-directory and activity-launch calls to the
 * given Context. Colour lookup is the only call that picks a path by SDK level. Colour state lists
 * are resolved through DishParser against the context's resources and theme.
 */
package app.compat;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.io.File;

import app.res.DishParser;

public abstract class ContextCompat
{
    abstract static class DrawableCompatApi23
    {

        static Drawable getDrawable(Context context, int id)
        {
            return context.getDrawable(id);
        }
    }

    abstract static class ColorCompatApi23
    {

        static int getColor3(Context context, int id)
        {
            return context.getColor(id);
        }
    }


    public ContextCompat()
    {
    }

    /**
     * On API 23 and later, Context.getColor is used, which resolves against the context's theme.
     * Earlier levels fall back to Resources.getColor.
     */
    public static int getColor2(Context context, int id)
    {
        if(android.os.Build.VERSION.SDK_INT >= 23)
            return ColorCompatApi23.getColor3(context, id);
        else
            return context.getResources().getColor(id);
    }

    public static ColorStateList getColorStateList(Context context, int id)
    {
        return DishParser.getColorStateList(context.getResources(), id, context.getTheme());
    }

    public static Drawable getDrawable(Context context, int id)
    {
        // Calls Context.getDrawable directly, with no SDK-level branch.
        return DrawableCompatApi23.getDrawable(context, id);
    }

    public static File[] getExternalCacheDirs(Context context)
    {
        return context.getExternalCacheDirs();
    }

    public static File[] getExternalFilesDirs(Context context, String type)
    {
        return context.getExternalFilesDirs(type);
    }

    /**
     * Reports true unconditionally, because Context.startActivities returns nothing; a launch
     * failure surfaces only as an exception from that call.
     */
    public static boolean startActivities(Context context, Intent intents[], Bundle options)
    {
        context.startActivities(intents, options);
        return true;
    }

    private static final Object LOCK = new Object();

}
